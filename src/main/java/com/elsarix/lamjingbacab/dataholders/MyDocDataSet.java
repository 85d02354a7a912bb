/*
 * Plain holder for one document: its display name, its image path relative to the server base, and
 * its id.
 */
package com.elsarix.lamjingbacab.dataholders;

public class MyDocDataSet {
    public String docName;
    public String docImage;
    public String docId;

    public MyDocDataSet(String docName, String docImage, String docId) {
        this.docName = docName;
        this.docImage = docImage;
        this.docId = docId;
    }
}
