/*
 * A serializable holder for the purchase list and two counters, saved and loaded as one object.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Root of the saved purchases file.
 */
public class DataSaveAllPersonal implements Serializable, Cloneable {
    private static final long serialVersionUID = 7776815772263141540L;

    public int _version = 1;

    public ArrayList<DataPersonal> _data_purchases = new ArrayList<DataPersonal>();

    /**
     * Both counters start at zero in new objects; loaded objects keep their saved values.
     */
    public long statistics_created = 0;
    public long statistics_edited = 0;
}
