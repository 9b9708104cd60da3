/*
 * Tests Binder clients against a local Binder that checks the advertising-id interface token and
 * answers codes 1, 2 and 6. The first test calls a client over that Binder, then sets failing so
 * that every reply carries an exception, and checks that the exception reaches the caller with its
 * message. The second test uses a bare Binder to check that a one-way call arrives with the code
 * it was given.
 */
package com.google.android.gms.internal.ads_identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {

    /**
     * Set to the int read from a code-2 transaction. It stays -1 if no such transaction arrived.
     */
    private int requested = -1;
    private boolean failing;

    /** The advertising-id service's side: id on 1, limit-tracking on 2, flag on 6. */
    private final Binder service = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws unless the caller wrote this descriptor first, so a client
            // using another token fails here.
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            if (failing) {
                // With failing set, every code gets this exception in place of data, whatever the
                // code.
                reply.writeException(new SecurityException("denied"));
                return true;
            }
            reply.writeNoException();
            if (code == 1) {
                reply.writeString("ad-id-1");
            } else if (code == 2) {
                requested = data.readInt();
                reply.writeInt(0);
            } else if (code == 6) {
                reply.writeInt(1);
            } else {
                // Returning false reports an unknown code as not handled.
                return false;
            }
            return true;
        }
    };

    /** zzg reads the id and the flags through the Binder; a remote exception reaches the caller. */
    @Test
    public void readsIdAndFlagsThroughBinder() throws Exception {
        zzg client = new zzg(service);
        assertEquals("ad-id-1", client.z());
        assertTrue(client.d());
        assertFalse(client.a(false));
        // The calls above include a code-2 transaction, and 1 is the int it carried.
        assertEquals(1, requested);
        // From here on, every transaction answers with the SecurityException.
        failing = true;
        try {
            client.z();
            fail();
        } catch (SecurityException expected) {
            assertEquals("denied", expected.getMessage());
        }
    }

    /** A one-way call sends the transaction code it is given. */
    @Test
    public void oneWayCallSendsItsOwnCode() {
        int[] sent = {-1};
        Binder oneWay = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                sent[0] = code;
                return true;
            }
        };
        // An anonymous subclass makes the call in its instance initializer, during construction.
        // The Binder stores the code it receives, so 6 must arrive unchanged.
        new com.google.android.gms.internal.base.zaa(oneWay, "token") {
            {
                c(6, e());
            }
        };
        assertEquals(6, sent[0]);
    }
}
