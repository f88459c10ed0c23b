/*
 * A chainable builder that records a query string in its own field and hands custom event, network
 * extras and adapter settings to the zzbjf instance it owns. Each setter returns this so that
 * calls can be chained.
 */
package com.google.android.gms.ads.search;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;
import com.google.android.gms.internal.ads.zzbjf;

public final class zzb {
    public String zzb;
    /**
     * Created once with the builder, so every chained call adds to the same instance.
     */
    public final zzbjf zza = new zzbjf();

    public final zzb zzb(Class<? extends CustomEvent> customEventClass, Bundle customEventExtras) {
        this.zza.zzs(customEventClass, customEventExtras);
        return this;
    }

    public final zzb zzc(NetworkExtras networkExtras) {
        this.zza.zzw(networkExtras);
        return this;
    }

    public final zzb zzd(Class<? extends MediationAdapter> adapterClass, Bundle networkExtras) {
        this.zza.zzv(adapterClass, networkExtras);
        return this;
    }

    /**
     * Only this setter stores into the builder itself; the others forward their arguments to zza.
     */
    public final zzb zze(String query) {
        this.zzb = query;
        return this;
    }
}
