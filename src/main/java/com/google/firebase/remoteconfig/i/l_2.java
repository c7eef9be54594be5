/*
 * Holds a message with an int d_4, a long e and a String f, each with a presence bit in c, built
 * on the d.f.e.i_2 base. That base's single a(method, argument, secondArgument) switch creates
 * instances and builders, combines two messages, reads fields from input and hands out the shared
 * parser. j_2 reads each entry of its list through the q<l_2> that l() returns. The methods j, h
 * and i report bits 1, 2 and 4 of c.
 */
package com.google.firebase.remoteconfig.i;

import d.f.e.q;

import java.io.IOException;

public final class l_2 extends d.f.e.i_2<l_2, l_2.a>
        implements m_2
{
    /**
     * Built once under the class lock in GET_PARSER, and volatile so that unlocked readers see a
     * complete object.
     */
    private static volatile q<l_2> h;
    private static final l_2 g = new l_2();
    /**
     * Presence bits: 1 for d_4, 2 for e and 4 for f; for example c = 5 makes j() and i() true and
     * h() false.
     */
    private int c;
    private int d_4;
    private long e;

    public static final class a
            extends d.f.e.i_2.b<l_2, l_2.a>
            implements m_2
    {
        private a()
        {
            super(l_2.g);
        }
    }

    static
    {
        g.e();
    }

    /**
     * An instance initializer runs on every constructor call, including the one that creates g
     * during class setup, so every instance starts with f set rather than null.
     */
    private String f = "";


    private l_2() {}

    /**
     * j_2 passes this to input.a for each tag-42 record it reads.
     */
    public static q<l_2> l()
    {
        return g.c();
    }

    @Override
    protected final Object a(d.f.e.i_2.j_2 method, Object argument, Object secondArgument)
    {
        switch (method)
        {
            case NEW_MUTABLE_INSTANCE:
                return new l_2();
            case IS_INITIALIZED:
                return g;
            case MAKE_IMMUTABLE:
                // Nothing to do here, since every field is a scalar or a String.
                return null;
            case NEW_BUILDER:
                return new l_2.a();
            case VISIT:
            {
                d.f.e.i_2.k_2 visitor = (d.f.e.i_2.k_2) argument;
                l_2 other = (l_2) secondArgument;
                // The presence flags of both sides go to the visitor next to each value.
                d_4 = visitor.a(j(), d_4, other.j(), other.d_4);

                e = visitor.a(h(), e, other.h(), other.e);

                f = visitor.a(i(), f, other.i(), other.f);

                if (visitor == d.f.e.i_2.i_3.a) {
                    c |= other.c;
                }
                return this;
            }
            case MERGE_FROM_STREAM:
            {
                d.f.e.e_2 input = (d.f.e.e_2) argument;
                d.f.e.g_2 registry = (d.f.e.g_2) secondArgument;
                int done = 0;
                while (done == 0) {
                    try {
                        try {
                            int tag = input.q();
                            if (tag != 0) {
                                // Tag 8 reads d_4 with g(), tag 17 reads e with f() and tag 26
                                // reads f with o(); the bit is set before the read for the first
                                // two and after it for the string.
                                if (tag == 8)
                                {
                                    c |= 1;
                                    d_4 = input.g();
                                    continue;
                                }
                                if (tag == 17) {
                                    c |= 2;
                                    e = input.f();
                                    continue;
                                }
                                if (tag == 26) {
                                    String value = input.o();
                                    c |= 4;
                                    f = value;
                                    continue;
                                }
                                // Any other tag goes to the base a(tag, input), and a false result
                                // ends the loop just as tag 0 does.
                                if (a(tag, input)) {
                                    continue;
                                }
                            }
                            done = 1;
                        }
                        catch (d.f.e.k_2 parseException)
                        {
                            // The partly read message is attached before the exception is wrapped
                            // in a RuntimeException.
                            parseException.a(this);
                            throw new RuntimeException(parseException);
                        }
                        catch (IOException ioException)
                        {
                            String message = ioException.getMessage();
                            d.f.e.k_2 wrapped = new d.f.e.k_2(message);
                            wrapped.a(this);
                            throw new RuntimeException(wrapped);
                        }
                    }
                    catch (Throwable throwable)
                    {
                        throw throwable;
                    }
                }
                break;
            }
            case GET_DEFAULT_INSTANCE:
                break;
            case GET_PARSER:
                if (h == null) {
                    synchronized (l_2.class) {
                        if (h == null) {
                            h = new d.f.e.i_2.c_2<>(g);
                        }
                    }
                }
                return h;
            default:
                throw new UnsupportedOperationException();
        }
        // MERGE_FROM_STREAM and GET_DEFAULT_INSTANCE both return the default instance g.
        return g;
    }

    /**
     * Reports bit 2, which belongs to e; h, i and j check e, f and d_4 in that order.
     */
    public boolean h()
    {
        return (c & 0x2) == 2;
    }

    public boolean i()
    {
        return (c & 0x4) == 4;
    }

    public boolean j()
    {
        return (c & 0x1) == 1;
    }
}
