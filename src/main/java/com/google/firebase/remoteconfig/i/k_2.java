/*
 * Declares an interface with no members of its own that only extends o.
 */
package com.google.firebase.remoteconfig.i;

import d.f.e.o;

public abstract interface k_2
        extends o {}
