package com.ixrelin.retune.data;

import java.io.Serializable;

/**
 * A paired or found library. The name is the mDNS service name and the key it is stored under;
 * libraryName is the name shown to the user (TXT CtlN). useDatabaseId is the shared database to
 * switch to on connecting, 0 for the library's own.
 */
public class Library implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name = "";
    private String address = "";
    private int port = 0;
    private String libraryName = "";
    private String databaseId = "";
    private String pairingGuid = "";
    private int useDatabaseId = 0;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public int getPort() { return port; }

    public void setPort(int port) { this.port = port; }

    public String getLibraryName() { return libraryName; }

    public void setLibraryName(String libraryName) { this.libraryName = libraryName; }

    public String getDatabaseId() { return databaseId; }

    public void setDatabaseId(String databaseId) { this.databaseId = databaseId; }

    public String getPairingGuid() { return pairingGuid; }

    public void setPairingGuid(String pairingGuid) { this.pairingGuid = pairingGuid; }

    public int getUseDatabaseId() { return useDatabaseId; }

    public void setUseDatabaseId(int useDatabaseId) { this.useDatabaseId = useDatabaseId; }
}
