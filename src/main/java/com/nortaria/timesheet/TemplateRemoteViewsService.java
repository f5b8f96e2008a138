/*
 * Gives the template widget's list adapter a new TemplateRemoteViewsFactory bound to the
 * application context.
 */
package com.nortaria.timesheet;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TemplateRemoteViewsService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new TemplateRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}
