/*
 * STAND-IN for com.google.android.gms.location.places.Place, from the old Google Places API for Android
 * (play-services-places), which no reachable registry serves and which the new Places SDK does not have.
 * Only the members the app calls (EnderecoObj.carregarFromPlace). br.com.util.google.CustomPlace implements it
 * with the data of Google's Place Details web service.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
