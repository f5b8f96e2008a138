/*
 * Lists the attachments of one owning record, whose kind and id come from the fragment arguments,
 * and lets the user add a gallery image, a camera shot or a file, or edit and delete existing
 * ones. A pick leaves through startActivityForResult and returns in onActivityResult, which stores
 * the pick in static fields and may first request READ_EXTERNAL_STORAGE. It then shows
 * DescriptionDialogFragment, whose Ok button calls onDescriptionConfirmed. That runs
 * processPickedData, which starts SaveBitmapTask or CopyFileTask, and when either finishes
 * saveAttachment writes the row through AttachmentTable. Editing reuses the same dialog with the
 * editing flag set by LoadAttachmentTask, and loader 0 feeds the list after dropping rows whose
 * files are gone.
 */
package com.nortaria.timesheet.nortaria.attachments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.nortaria.timesheet.App;
import com.nortaria.timesheet.R;
import com.nortaria.timesheet.nortaria.AttachmentClickListener;
import com.nortaria.timesheet.nortaria.FilePathResolver;
import com.nortaria.timesheet.nortaria.ItemActionListener;
import com.nortaria.timesheet.nortaria.ListItem2;
import com.nortaria.timesheet.nortaria.TimesheetUtils;
import com.nortaria.timesheet.nortaria.a.AttachmentTable;
import com.nortaria.timesheet.nortaria.a.ListLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AttachmentsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<Attachment>>,
        DescriptionListener, AttachmentClickListener, ItemActionListener {

    /**
     * Request code of the last successful pick (requestFile or requestImage). It is static so the
     * dialog round trip and the background tasks can still read it after onActivityResult returns.
     */
    private static int pickType;
    /**
     * Result Intent kept until the description is confirmed; processPickedData does nothing while
     * it is null.
     */
    private static Intent pickedIntent;
    /**
     * Request codes sent with startActivityForResult and compared again in onActivityResult and
     * the tasks.
     */
    private static int requestFile = 1;
    private static int requestImage = 2;
    /**
     * attachmentName serves as the default name, the text the dialog shows and edits, and the
     * description that is saved, so every step reads and writes this one static value.
     */
    private static String attachmentName, attachmentName1, attachmentName2;
    /**
     * Identify the owning record; static so the static AttachmentsLoader can read them in
     * loadData.
     */
    private static long attachmentId;
    private static int attachmentKind;

    /**
     * Chooses in onDescriptionConfirmed between updating an existing row (true) and storing a new
     * pick (false); LoadAttachmentTask sets it and onActivityResult clears it.
     */
    private static boolean editing = false;
    private static long editingId = 0; // Редактируемый Id файла

    /**
     * Holds the picked Uri while the permission request is pending, so onRequestPermissionsResult
     * can still resolve its display name.
     */
    private Uri pendingUri; // Для хранения Uri между вызовами разрешений
    /**
     * Null until onActivityCreated, which is why the loader callbacks check it.
     */
    private AttachmentsAdapter adapter;

    public AttachmentsFragment(){
    }

    /**
     * Возвращает из Uri дисплейное имя файла. Если его найти не удалось
     * возвращает первоначальное значение, присланное параметром
     */
    private String  resolveDisplayName(Uri contentUri, String currentName){
        // All columns are queried and DISPLAY_NAME is read from the first row; a null cursor keeps
        // the name passed in, e.g. "File_<millis>" stays unchanged.
        Cursor cur = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        // Курсор закрывается после чтения имени
        if (cur != null) {
            try {
                int nameIndex = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cur.moveToFirst();
                currentName = cur.getString(nameIndex);
            } finally {
                cur.close();
            }
        }
        return currentName;
    }

    /**
     * Сохраняет информацию о новом вложении в БД
     */
    private void saveAttachment(Attachment.AttachmentType aType,
                                Uri resultUri){
        try {
            // The size is read from the file at the Uri's path, i.e. the internal copy just
            // written; any exception is only logged and no row is stored.
            File localFile = new File(resultUri.getPath());
            Calendar cal = Calendar.getInstance();
            // The creation time is taken as now, when the copy finishes, not when the user picked.
            Attachment attachment = new Attachment(attachmentKind, attachmentId, aType, attachmentName,
                    cal.getTimeInMillis(), localFile.length(), resultUri);
            AttachmentTable at = new AttachmentTable();
            // The row is added together with loader 0, the loader started in onActivityCreated.
            at.add(attachment, getLoaderManager().getLoader(0));

        }catch (Exception e){
            TimesheetUtils.logErrorEvent("AttachmentsActivity.processFile", e);
        }
    }

    /**
     * Создает и показывает диалог ввода описания файла
     */
    private void showDescriptionDialog(){
        // If showing the dialog throws, confirmation runs directly with the current
        // attachmentName, so the pick is still stored under the default or resolved name.
        try {
            // Create the fragment and show it as a dialog.
            DialogFragment newFragment = new DescriptionDialogFragment();
            newFragment.show(getFragmentManager(), "description");

        }catch (Exception e){
            onDescriptionConfirmed(null);
        }
    }

    /**
     * Обрабатывает выбранное изображение или файл после ввода описания
     */
    private void processPickedData(){
        // Null when the activity result carried no Intent; the dialog still appears in that case
        // but confirming stores nothing.
        if(pickedIntent == null) return;

        Calendar cal = Calendar.getInstance();
        // Images come either as a Uri to decode or, with no Uri, as a Bitmap in the "data" extra;
        // a missing extras Bundle throws and is only logged.
        if (pickType == requestImage) {
            // Изображение для вставки
            Uri selectedImage = pickedIntent.getData();
            try {
                Bitmap pictBitmap;
                if(selectedImage != null)
                    pictBitmap = TimesheetUtils.decodeBitmapFromUri(selectedImage);
                else {
                    // Возможно это данные прямо от камеры
                    pictBitmap = (Bitmap) pickedIntent.getExtras().get("data");
                }
                if(pictBitmap != null) {
                    // Сохраняем битмап в файл, а из файла делаем вставку в БД
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("bitmapImage", pictBitmap);
                    // Name from the current millis, e.g. "image_<millis>" becomes the file
                    // "image_<millis>.jpg".
                    String fileName = "image_" + Long.toString(cal.getTimeInMillis());
                    bundle.putString("fileName", fileName + ".jpg");
                    // Writing the bitmap runs off the main thread; saveAttachment is called when
                    // the task completes.
                    new SaveBitmapTask().execute(bundle);
                }
            }catch (Exception e){
                TimesheetUtils.logErrorEvent("AttachmentsActivity.processFile1", e);
            }

        }else if(pickType == requestFile) {
            // Файл вложения
            Uri uri = pickedIntent.getData();
            if(uri != null) {
                try {
                    Bundle bundle = new Bundle();
                    Context context = getActivity();
                    // The content Uri must resolve to a readable filesystem path for the copy; a
                    // null or empty path ends processing silently.
                    String realPath = FilePathResolver.getPathFromUri(context, uri);
                    if(realPath == null || realPath.isEmpty()) return;
                    bundle.putString("fileUri", realPath);
                    new CopyFileTask().execute(bundle);
                }catch (Exception e){
                    TimesheetUtils.logErrorEvent("AttachmentsActivity.processFile2", e);
                }
            }
        }
    }

    /**
     * Writes the picked bitmap into internal files in the background, then records it on the UI
     * thread. Unlike CopyFileTask, it reads the static pickType when it finishes rather than when
     * it is created.
     */
    class SaveBitmapTask extends AsyncTask<Bundle, Void, String> {

        protected String saveBitmap(Bundle... bundles){
            // Keys "bitmapImage" and "fileName" match those put by processPickedData.
            Bitmap bitmapImage = bundles[0].getParcelable("bitmapImage");
            String fileName = bundles[0].getString("fileName");
            // The returned string is later parsed as a Uri, and its path gives the file size in
            // saveAttachment.
            return TimesheetUtils.saveBitmapToInternalFiles(bitmapImage, fileName);
        }

        protected void onBitmapSaved(String resultUriString){
            // Сохраняем вложение
            super.onPostExecute(resultUriString);
            if(pickType == requestImage)
                saveAttachment(Attachment.AttachmentType.Image, Uri.parse(resultUriString));
            else
                saveAttachment(Attachment.AttachmentType.File, Uri.parse(resultUriString));
        }

        @Override
        protected String doInBackground(Bundle... bundles) {
            return saveBitmap(bundles);
        }

        @Override
        protected void onPostExecute(String resultUriString) {
            onBitmapSaved(resultUriString);
        }
    }

    /**
     * Копирует файл во внутреннее хранилище.
     */
    class CopyFileTask extends AsyncTask<Bundle, Void, String> {

        /**
         * Captured at construction, so a later pick that changes the static pickType before the
         * copy finishes does not change this attachment's type.
         */
        private final int startPickType = pickType;

        protected String copyFile(Bundle... bundles){
            String fileUri = bundles[0].getString("fileUri");
            Uri fu = Uri.parse(fileUri);
            // The path is parsed as a Uri only to take its last segment, e.g.
            // "/sdcard/Download/report.pdf" gives "report.pdf".
            String lastPathSegment = fu.getLastPathSegment();

            // The copy is named with the current epoch milliseconds followed by the source file's
            // last path segment inside the app's files directory.
            File targetFile = new File(getActivity().getFilesDir(),
                    Long.toString(System.currentTimeMillis()) + "_" + lastPathSegment);
            // Blocking copy from the resolved real path; it runs in doInBackground, off the main
            // thread.
            TimesheetUtils.copyFile(new File(fileUri), targetFile);
            // A plain path is returned, so Uri.parse later yields a path-only Uri whose getPath
            // gives the same path back.
            return targetFile.getPath();
        }

        protected void onFileCopied(String resultUriString){
            // Сохраняем вложение
            super.onPostExecute(resultUriString);
            if(startPickType == requestImage)
                saveAttachment(Attachment.AttachmentType.Image, Uri.parse(resultUriString));
            else
                saveAttachment(Attachment.AttachmentType.File, Uri.parse(resultUriString));
        }

        @Override
        protected String doInBackground(Bundle... bundles) {
            return copyFile(bundles);
        }

        @Override
        protected void onPostExecute(String resultUriString) {
            onFileCopied(resultUriString);
        }
    }

    /**
     * Удаляет файл по Uri.
     */
    class DeleteFileTask extends AsyncTask<String, Void, Void> {

        /**
         * Deletes by path in the background; there is no onPostExecute, so the caller does not
         * wait for the result.
         */
        protected Void deleteFile(String... strings){
            String targetFile = strings[0];
            TimesheetUtils.deleteInternalFile(targetFile);
            return null;
        }

        @Override
        protected Void doInBackground(String... strings) {
            return deleteFile(strings);
        }
    }

    /**
     * Диалог ввода описания
     */
    public static class DescriptionDialogFragment extends DialogFragment {

        /**
         * Resolved in onAttach; stays null when the fragment in the container is not an
         * AttachmentsFragment.
         */
        DescriptionListener listener;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // The listener is the fragment shown in fragment_container
            try {
                // The fragment currently hosted in R.id.fragment_container receives the result;
                // any other fragment type throws ClassCastException, which is logged.
                listener = (AttachmentsFragment) getActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
            } catch (ClassCastException e) {
                TimesheetUtils.logErrorEvent("DescriptionDialogFragment", e);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with no parent because the AlertDialog supplies the container for the view.
            final View view = inflater.inflate(R.layout.description_enter, null);
            builder.setView(view)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Запоминаем описание и передаем его обработчику
                            EditText nameEdit = (EditText)view.findViewById(R.id.name_edit);
                            // The edited text is written to the shared static field before the
                            // listener runs, because onDescriptionConfirmed reads attachmentName,
                            // not the dialog. There is only an Ok button, so dismissing the dialog
                            // any other way never reaches the listener and nothing is stored.
                            attachmentName = nameEdit.getText().toString();
                            listener.onDescriptionConfirmed(DescriptionDialogFragment.this);
                        }
                    });
            EditText nameEdit = (EditText)view.findViewById(R.id.name_edit);
            // Prefilled with "Image_<millis>" or "File_<millis>", the provider's display name, or
            // the stored description when editing.
            nameEdit.setText(attachmentName);

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Обработчик диалога ввода описания. Вызывается после получения
     * описания, для сохранения данных
     */
    @Override
    public void onDescriptionConfirmed(DialogFragment dialog) {
        // A null or empty description means nothing is stored or updated.
        if(attachmentName != null && !attachmentName.isEmpty()) {
            if (editing) {
                // editingId stays 0 until LoadAttachmentTask loads a row, so no update happens
                // without a loaded id.
                if(editingId != 0){
                    // Редактирование вложения
                    AttachmentTable.updateDescription(new Attachment(0, 0,
                            null, attachmentName, 0, 0,
                            null, editingId), getLoaderManager().getLoader(0));
                }
            } else {
                processPickedData();
            }
        }
    }

    @Override
    public Loader<List<Attachment>> onCreateLoader(int id, Bundle args) {
        // initLoader passes null args here; the loader reads the static owner fields instead.
        Loader<List<Attachment>> loader = new AttachmentsLoader(getActivity(), args);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Attachment>> loader,
                               List<Attachment> data) {
        // Со ссылками на несуществующие файлы работать не будем
        ArrayList<Attachment> actualData = new ArrayList<Attachment>();
        if(data!= null) {
            for(Attachment attachment : data) {
                File localFile = new File(attachment.getUri().getPath());
                if(localFile != null && localFile.exists()) actualData.add(attachment);
            }
        }
        if(adapter != null) adapter.setItems(actualData);
    }

    @Override
    public void onLoaderReset(Loader<List<Attachment>> loader) {
        if(adapter != null) adapter.setItems(new ArrayList<Attachment>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_attachments, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, and the static state from any earlier pick is
        // left as it was.
        super.onActivityResult(requestCode, resultCode, data);
        Context context = getActivity();
        if (resultCode == Activity.RESULT_OK){
            pickType = requestCode;
            Calendar cal = Calendar.getInstance();
            pickedIntent = data;
            editing = false;
            // The default name is the kind prefix plus current millis, replaced below by the
            // provider's display name when one can be read.
            if(requestCode == requestImage) attachmentName = "Image_" + Long.toString(cal.getTimeInMillis());
            else if(requestCode == requestFile)
                attachmentName = "File_" + Long.toString(cal.getTimeInMillis());
            if(data != null){
                Uri resultUri = data.getData();
                if(resultUri != null){
                    // From API 23 on, reading the picked content may need READ_EXTERNAL_STORAGE at
                    // runtime. If it is not yet granted, the Uri is parked in pendingUri and both
                    // name resolution and the dialog wait for request code 100.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getActivity().checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {
                            pendingUri = resultUri;
                            requestPermissions(new String[]{
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                                },
                                100);
                        } else {
                            attachmentName = resolveDisplayName(resultUri, attachmentName);
                            showDescriptionDialog();
                        }
                    } else {
                        attachmentName = resolveDisplayName(resultUri, attachmentName);
                        showDescriptionDialog();
                    }
                } else {
                    // A camera shot comes back as a bitmap in the "data" extra, without a Uri.
                    showDescriptionDialog();
                }
            }else{
                // With no result Intent the dialog still shows, but pickedIntent is null, so
                // confirming stores nothing.
                showDescriptionDialog();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle; getArguments returns null
        // otherwise, and this line would fail.
        attachmentId = args.getLong("attachmentId", 0);
        attachmentKind = args.getInt("attachmentKind", 0);
        attachmentName1 = args.getString("attachmentName1");
        attachmentName2 = args.getString("attachmentName2");

        // Views are found through the activity's hierarchy, which by this point includes this
        // fragment's inflated layout.
        final FloatingActionsMenu menu = (FloatingActionsMenu) getActivity().findViewById(R.id.multiple_actions);

        // Set action buttons handlers
        final FloatingActionButton actionA = (FloatingActionButton) getActivity().findViewById(R.id.action_add_image);
        actionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.b();

                // Пытаемся загрузить готовое изображение
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                try {
                    // Starting only when some activity resolves the Intent avoids
                    // ActivityNotFoundException; with no handler the tap does nothing.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        // Gallery and camera both use requestImage, so onActivityResult treats
                        // them alike; the camera may return a Bitmap extra instead of a Uri.
                        startActivityForResult(intent, requestImage);
                    }
                }catch (Exception e){
                    TimesheetUtils.logErrorEvent("AttachmentsActivity.OnCreate", e);
                }
            }
        });
        final FloatingActionButton actionC = (FloatingActionButton) getActivity().findViewById(R.id.action_camera_image);
        actionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.b();

                // Стартуем камеру
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(intent, requestImage);
                    }
                }catch (Exception e){
                    TimesheetUtils.logErrorEvent("AttachmentsActivity.OnCreate", e);
                }
            }
        });
        final FloatingActionButton actionF = (FloatingActionButton) getActivity().findViewById(R.id.action_add_file);
        actionF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.b();

                Intent intent = new Intent();
                intent.setType("application/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // After wrapping, the chooser Intent is the one checked and started.
                intent = Intent.createChooser(intent, "Select file");
                try {
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(intent, requestFile);
                    }
                }catch (Exception e){
                    TimesheetUtils.logErrorEvent("AttachmentsActivity.OnCreate", e);
                }
            }
        });


        // Инициализируем RecyclerView - список вложений
        RecyclerView lv = (RecyclerView) getActivity().findViewById(R.id.attachments_rv);

        // Будем использовать LinearLayoutManager для размещения элементов списка
        LinearLayoutManager llm = new LinearLayoutManager(App.getInstance().getApplicationContext());
        // Column choice: large layout gives 3 columns in landscape and 2 in portrait; otherwise
        // landscape gives 2 and portrait keeps the linear list.
        RecyclerView.LayoutManager layoutManager = llm;
        // Для больших лейаутов используем grid 2 или 3 в зависимости от ориентации
        if(getResources().getBoolean(R.bool.large_layout)){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                layoutManager = new GridLayoutManager(App.getInstance().getApplicationContext(), 3);
            }else{
                layoutManager = new GridLayoutManager(App.getInstance().getApplicationContext(), 2);
            }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                layoutManager = new GridLayoutManager(App.getInstance().getApplicationContext(), 2);
            }
        }

        lv.setLayoutManager(layoutManager);

        // Инициализируем адаптер списка
        adapter = new AttachmentsAdapter(this, this);
        lv.setAdapter(adapter);

        // Загрузка вложений списка с помощью Loader
        Loader<List<Attachment>> records = getLoaderManager().initLoader(0, null,
                AttachmentsFragment.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted! Show dialog
                    if(pendingUri != null){
                        // If no Uri was parked, the dialog opens with the default name.
                        attachmentName = resolveDisplayName(pendingUri, attachmentName);
                    }
                    showDescriptionDialog();
                } else {
                    // On denial only a message is shown; no dialog opens, so the pick is not
                    // stored.
                    TimesheetUtils.showMessageDialog(getActivity(), "",
                            App.getInstance().getString(R.string.message_permissionExternal));
                }
                return;
            }
        }
    }

    /**
     * Загрузчик вложений
     */
    public static class AttachmentsLoader extends ListLoader<List<Attachment>> {

        /**
         * Kept but not read by loadData.
         */
        Bundle args;

        public AttachmentsLoader(Context context, Bundle info) {
            super(context);
            args = info;
        }

        @Override
        protected List<Attachment> loadData() {
            AttachmentTable at = new AttachmentTable();
            // Reads the static owner fields, so the list follows the arguments most recently set
            // in onActivityCreated.
            List<Attachment> data = at.getAllRecords(attachmentKind, attachmentId, (Bundle) null);
            return data;
        }
    }

    /**
     * Fetches a row by its "aId" in the background, then on the UI thread switches to edit mode
     * and opens the description dialog prefilled with the stored name.
     */
    class LoadAttachmentTask extends AsyncTask<Bundle, Void, Attachment> {

        protected Attachment loadAttachment(Bundle... bundles){
            long id = bundles[0].getLong("aId");
            Attachment attachment = new AttachmentTable().getRecord(id);
            return attachment;
        }

        protected void onAttachmentLoaded(Attachment attachment){
            super.onPostExecute(attachment);
            // Set before the dialog opens so that confirmation updates the loaded row instead of
            // processing pickedIntent.
            editing = true;

            editingId = attachment.getItemId();
            attachmentName = attachment.getName();
            DialogFragment newFragment = new DescriptionDialogFragment();
            newFragment.show(getFragmentManager(), "description");
        }

        @Override
        protected Attachment doInBackground(Bundle... bundles) {
            return loadAttachment(bundles);
        }

        @Override
        protected void onPostExecute(Attachment attachment) {
            onAttachmentLoaded(attachment);
        }
    }


    /**
     * Обработчик нажатий на кнопки вложения
     */
    @Override
    public void onItemAction(int position, int actionId, ListItem2 item) {
        Attachment attachment = (Attachment) item;
        if(attachment == null) return;
        switch (actionId){
            // The row is reloaded by id rather than taken from the list item, so the dialog shows
            // the name as currently stored.
            case R.id.action_edit:
                // Для редактирования вложения показываем диалог описания
                Bundle bundle = new Bundle();
                bundle.putLong("aId", attachment.getItemId());
                new LoadAttachmentTask().execute(bundle);


                break;

            case R.id.action_delete:
                // Удаляем файл вложения и обновляем запись в БД
                if(attachment.getUri() != null && attachment.getUri() != Uri.EMPTY) {
                    String filePath = attachment.getUri().getPath();
                    new DeleteFileTask().execute(filePath);
                }

                // The row goes too, found by its id.
                new AttachmentTable().delete(
                        new Attachment(0, 0, null,
                                "", 0, 0,
                                null, attachment.getItemId()),
                        getLoaderManager().getLoader(0));
                break;
        }

    }

    /**
     * Открываем файл/изображение при выборе его в списке
     */
    @Override
    public void onItemPicked(long itemId, ListItem2 item) {
        Attachment attachment = (Attachment) item;
        // Clicks are ignored when no item is supplied.
        if(item != null) {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            try{
                // The file is expected directly in the app's files directory under the stored
                // Uri's last segment, which is where CopyFileTask places copies.
                File externalFile = new File(getActivity().getFilesDir(), attachment.getUri().getLastPathSegment());
                // The authority is the package name plus ".fileprovider" and must match the
                // FileProvider declared for the app; a file outside its configured paths throws,
                // and the error is logged below.
                Uri selectedUri = FileProvider.getUriForFile(App.getInstance().getApplicationContext(),
                        App.getInstance().getApplicationContext().getPackageName() + ".fileprovider",
                        externalFile);
                // The MIME type comes from the provider for this Uri, letting the chooser offer
                // suitable viewers.
                intent.setDataAndType(selectedUri, getActivity().getContentResolver().getType(selectedUri));
                intent.putExtra(Intent.EXTRA_STREAM, selectedUri);
                // setFlags replaces any earlier flags, so NEW_TASK is added afterwards with
                // addFlags.
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // На старых версиях выдаем права на Uri каждому подходящему приложению
                    List<ResolveInfo> resInfoList = App.getInstance().getApplicationContext().getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getActivity().grantUriPermission(packageName, selectedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }

                // verify the intent will resolve to at least one activity
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }


            }catch (Exception e){
                TimesheetUtils.logErrorEvent("AttachmentsActivity.onItemPicked", e);
            }
        }
    }
}
