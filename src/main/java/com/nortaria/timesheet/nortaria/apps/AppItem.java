package com.nortaria.timesheet.nortaria.apps;

/**
 * One app of the "Our apps" list: its name and description, the name of its icon among the
 * drawables, and its package id for the store link.
 */
public class AppItem {

    private String name;
    private String description;
    private String imageName;
    private String packageName;

    public AppItem(String name, String description, String imageName, String packageName) {
        this.name = name;
        this.description = description;
        this.imageName = imageName;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageName() {
        return imageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
