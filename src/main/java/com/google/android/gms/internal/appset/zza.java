/*
 * Performs raw Binder calls on a remote IBinder. a() returns a fresh parcel stamped with the
 * interface token held in zzb, the caller writes its arguments into it, and a(int, Parcel) sends
 * it and checks the reply. Any exception reported by the remote side is rethrown unchecked.
 */
package com.google.android.gms.internal.appset;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public class zza implements IInterface {
    public final IBinder zza;
    public final String zzb;

    public zza(IBinder remote, String descriptor) {
        this.zza = remote;
        this.zzb = "com.google.android.gms.appset.internal.IAppSetService";
    }

    /**
     * Callers write their arguments after this token, then pass the parcel to a(int, Parcel),
     * which recycles it.
     */
    public final Parcel a() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.zzb);
        return data;
    }

    /**
     * The reply is read only to surface a remote exception. The finally block recycles both
     * parcels whether or not transact succeeds, so the caller must not touch data afterwards.
     */
    public final void a(int code, Parcel data) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                this.zza.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable th) {
            // Rethrow the checked exception without declaring it
            throw sneakyThrow(th);
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.zza;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
