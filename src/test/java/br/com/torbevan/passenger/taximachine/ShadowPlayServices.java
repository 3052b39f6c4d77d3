package br.com.torbevan.passenger.taximachine;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Sombra do Robolectric: o aparelho tem o Google Play services, como um telefone (sob o Robolectric o
 * GoogleApiAvailability responde SERVICE_INVALID). A verificação do app continua a mesma.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
