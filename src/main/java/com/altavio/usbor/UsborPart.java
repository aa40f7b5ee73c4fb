/*
 * The common base for board parts: a fixed type, id and port plus a name that starts as
 * "UsborPart<id>"; setName stores an empty string for null.
 */
package com.altavio.usbor;

class UsborPart
{
    final int type;
    final int id;
    final int port;
    private String name;

    UsborPart(int partType, int partId, int port) {
        this.type = partType;
        this.id = partId;
        this.port = port;
        this.name = "UsborPart" + partId;
    }

    String getName() {return name;}

    void setName(String newName) {name = newName != null ? newName : "";}
}
