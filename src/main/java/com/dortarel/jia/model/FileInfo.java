package com.dortarel.jia.model;

/**
 * An uploaded file as sendFile posts it: the url the upload answered, with the name, type, size
 * and custom field the uploader gave.
 */
public class FileInfo {
    public static FileInfo build(String url, String name, String type, int size, String customField) {
        FileInfo f = new FileInfo();
        f.url = url;
        f.name = name;
        f.type = type;
        f.size = size;
        f.customField = customField;
        return f;
    }

    private String url;
    private String name;
    private String type;
    private int size;
    private String customField;

    public String getUrl() { return url; }

    public String getName() { return name; }

    public String getType() { return type; }

    public int getSize() { return size; }

    public String getCustomField() { return customField; }

    protected FileInfo() { }
}
