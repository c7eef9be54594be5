/*
 * A serializable entry holding only a version number; DataSaveAll keeps a list of these.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

/**
 * One remote control server entry, kept in the saved settings.
 */
public class DataSaveServers implements Serializable, Cloneable {
    private static final long serialVersionUID = 7776815772263141540L;

    public int _version = 1;
}
