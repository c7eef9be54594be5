/*
 * Holds a message with three b sub-messages (d_4, e, f), one f_2 sub-message (g) and a list of l_2
 * entries (h), built on the d.f.e.i_2 base, which sends all its work through the single a(method,
 * argument, secondArgument) switch. The static a(InputStream) hands the stream to the base class
 * together with the shared default instance j. The MERGE_FROM_STREAM case fills the fields tag by
 * tag and records which singular fields were read in the bitmask c. Getters h, i and j answer with
 * b.m() in place of a null field, and the parser given out for GET_PARSER is built once and
 * shared.
 */
package com.google.firebase.remoteconfig.i;

import d.f.e.q;

import java.io.IOException;
import java.io.InputStream;

public final class j_2
        extends d.f.e.i_2<j_2, j_2.a>
        implements com.google.firebase.remoteconfig.i.k_2 {
    // Inside this body the simple name j_2 resolves to the inherited d.f.e.i_2.j_2, so this class is written out in full.
    private static volatile q<com.google.firebase.remoteconfig.i.j_2> k;
    /**
     * Shared default instance: every builder a starts from it, the parser wraps it, and
     * IS_INITIALIZED, GET_DEFAULT_INSTANCE and MERGE_FROM_STREAM return it.
     */
    private static final com.google.firebase.remoteconfig.i.j_2 j = new com.google.firebase.remoteconfig.i.j_2();
    /**
     * Presence bits set while reading: 1 for d_4, 2 for e, 4 for f and 8 for g, while the list h
     * has no bit; for example c = 5 means d_4 and f were read but e and g were not.
     */
    private int c;
    private com.google.firebase.remoteconfig.i.b d_4;
    private com.google.firebase.remoteconfig.i.b e;
    private com.google.firebase.remoteconfig.i.b f;
    private com.google.firebase.remoteconfig.i.f_2 g;
    /**
     * Starts as d.f.e.i_2.g() and is replaced by d.f.e.i_2.a(h) whenever h.q() reports false
     * before an add in MERGE_FROM_STREAM.
     */
    private d.f.e.j_2.a<l_2> h = d.f.e.i_2.g();

    public static final class a
            extends d.f.e.i_2.b<com.google.firebase.remoteconfig.i.j_2, a>
            implements com.google.firebase.remoteconfig.i.k_2 {
        private a() {
            super(com.google.firebase.remoteconfig.i.j_2.j);
        }
    }

    static {
        // Static initializers run in textual order, so j has already been created by the line
        // above when e() is called on it.
        j.e();
    }

    private j_2() {}

    /**
     * Passes the stream, together with the default instance j, to the base-class helper, and lets
     * its IOException propagate.
     */
    public static com.google.firebase.remoteconfig.i.j_2 a(InputStream stream)
            throws IOException {
        return d.f.e.i_2.a(j, stream);
    }

    /**
     * Getter names do not follow field order: h returns e (tag 18), i returns f (tag 26) and j
     * returns d_4 (tag 10).
     */
    public com.google.firebase.remoteconfig.i.b h() {
        if (this.e == null) {
            // An unset sub-message yields b.m() rather than null.
            return com.google.firebase.remoteconfig.i.b.m();
        }
        return e;
    }

    public com.google.firebase.remoteconfig.i.b i() {
        if (this.f == null) {
            return com.google.firebase.remoteconfig.i.b.m();
        }
        return f;
    }

    public com.google.firebase.remoteconfig.i.b j() {
        if (this.d_4 == null) {
            return com.google.firebase.remoteconfig.i.b.m();
        }
        return d_4;
    }

    @Override
    protected final Object a(d.f.e.i_2.j_2 method, Object argument, Object secondArgument) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new com.google.firebase.remoteconfig.i.j_2();
            case IS_INITIALIZED:
                // Returns j, a non-null object, for every instance without examining any field.
                return j;
            case MAKE_IMMUTABLE:
                // The list is the only field touched here; the sub-message fields are left as they
                // are.
                h.c();
                return null;
            case NEW_BUILDER:
                return new a();
            case VISIT: {
                d.f.e.i_2.k_2 visitor = (d.f.e.i_2.k_2) argument;
                com.google.firebase.remoteconfig.i.j_2 other = (com.google.firebase.remoteconfig.i.j_2) secondArgument;
                // Each field is combined through the visitor with the matching field of other, in
                // field order, and the list is combined the same way.
                d_4 = visitor.a(d_4, other.d_4);

                e = visitor.a(e, other.e);

                f = visitor.a(f, other.f);

                g = visitor.a(g, other.g);

                h = visitor.a(h, other.h);

                // Presence bits are OR-ed in only for the visitor d.f.e.i_2.i_3.a; with any other
                // visitor c keeps just its own bits.
                if (visitor == d.f.e.i_2.i_3.a) {
                    c |= other.c;
                }
                return this;
            }
            case MERGE_FROM_STREAM: {
                d.f.e.e_2 input = (d.f.e.e_2) argument;
                d.f.e.g_2 registry = (d.f.e.g_2) secondArgument;
                // Stays 0 until tag 0, or a tag that the base class does not accept, ends the
                // loop.
                int done = 0;
                while (done == 0) {
                    try {
                        try {
                            // Tag 0 skips every branch and sets done; the tags handled here step
                            // by 8 (10, 18, 26, 34, 42), one each for d_4, e, f, g and h.
                            int tag = input.q();
                            if (tag != 0) {
                                if (tag == 10) {
                                    d.f.e.i_2.b builder;
                                    // When d_4 was already read, the newly read value goes into a
                                    // builder taken from the earlier d_4, and the built result is
                                    // kept, so a second tag-10 record is combined with the first
                                    // instead of simply overwriting it.
                                    if ((c & 0x1) == 1) {
                                        builder = (com.google.firebase.remoteconfig.i.b.a) d_4.b();
                                    } else {
                                        builder = null;
                                    }
                                    d_4 = input.a(com.google.firebase.remoteconfig.i.b.n(), registry);
                                    if (builder != null) {
                                        builder.b(d_4);
                                        d_4 = (com.google.firebase.remoteconfig.i.b) builder.b();
                                    }
                                    // Set only after the read, so the check above finds the bit
                                    // only on a repeated record for this field.
                                    c |= 1;
                                    continue;
                                }
                                // Tags 18, 26 and 34 repeat the tag-10 steps for e (bit 2), f (bit
                                // 4) and g (bit 8, read with f_2.l() and combined through an f_2.a
                                // builder).
                                if (tag == 18) {
                                    d.f.e.i_2.b builder;
                                    if ((c & 0x2) == 2) {
                                        builder = (com.google.firebase.remoteconfig.i.b.a) e.b();
                                    } else {
                                        builder = null;
                                    }
                                    e = input.a(com.google.firebase.remoteconfig.i.b.n(), registry);
                                    if (builder != null) {
                                        builder.b(e);
                                        e = (com.google.firebase.remoteconfig.i.b) builder.b();
                                    }
                                    c |= 2;
                                    continue;
                                }
                                if (tag == 26) {
                                    d.f.e.i_2.b builder;
                                    if ((c & 0x4) == 4) {
                                        builder = (com.google.firebase.remoteconfig.i.b.a) f.b();
                                    } else {
                                        builder = null;
                                    }
                                    f = input.a(com.google.firebase.remoteconfig.i.b.n(), registry);
                                    if (builder != null) {
                                        builder.b(f);
                                        f = (com.google.firebase.remoteconfig.i.b) builder.b();
                                    }
                                    c |= 4;
                                    continue;
                                }
                                if (tag == 34) {
                                    d.f.e.i_2.b builder;
                                    if ((c & 0x8) == 8) {
                                        builder = (com.google.firebase.remoteconfig.i.f_2.a) g.b();
                                    } else {
                                        builder = null;
                                    }
                                    g = input.a(com.google.firebase.remoteconfig.i.f_2.l(), registry);
                                    if (builder != null) {
                                        builder.b(g);
                                        g = (com.google.firebase.remoteconfig.i.f_2) builder.b();
                                    }
                                    c |= 8;
                                    continue;
                                }
                                if (tag == 42) {
                                    if (!h.q()) {
                                        h = d.f.e.i_2.a(h);
                                    }
                                    // Each tag-42 record appends one entry read with l_2.l();
                                    // repeated entries are kept in arrival order.
                                    h.add(input.a(l_2.l(), registry));
                                    continue;
                                }
                                // Any other tag goes to the base a(tag, input), and a false result
                                // ends reading just as tag 0 does.
                                if (a(tag, input)) {
                                    continue;
                                }
                            }
                            done = 1;
                        } catch (d.f.e.k_2 parseException) {
                            // The partly filled message is attached to the exception before it is
                            // wrapped in an unchecked RuntimeException.
                            parseException.a(this);
                            throw new RuntimeException(parseException);
                        } catch (IOException ioException) {
                            // An I/O failure becomes a k_2 with the same message, carries this
                            // partly filled message, and is wrapped the same way.
                            String message = ioException.getMessage();
                            d.f.e.k_2 wrapped = new d.f.e.k_2(message);
                            wrapped.a(this);
                            throw new RuntimeException(wrapped);
                        }
                    } catch (Throwable throwable) {
                        // Rethrows unchanged, so the RuntimeExceptions built above reach the
                        // caller as they are.
                        throw throwable;
                    }
                }
                break;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                // Double-checked locking: the first caller builds the c_2 around j under the class
                // lock, and later callers read k without locking.
                if (k == null) {
                    synchronized (com.google.firebase.remoteconfig.i.j_2.class) {
                        if (k == null) {
                            k = new d.f.e.i_2.c_2<>(j);
                        }
                    }
                }
                return k;
            default:
                throw new UnsupportedOperationException();
        }
        // Reached from MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE, which both return the default
        // instance j rather than this.
        return j;
    }
}
