// Stand-in for the common-controls recipient record: one entry (id, display name, address, type,
// index) shown as a button in a ComposeRecipientArea.
package com.htc.lib1.cc.widget.recipientblock;

public class ReceiverList {
    public long id;
    public String name;
    public String address;
    public int type;
    public int index;

    public ReceiverList(long id, String name, String address, int type, int index) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.type = type;
        this.index = index;
    }
}
