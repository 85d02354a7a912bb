// Stand-in for Google Play services places: PlaceBuffer, the places found by one lookup.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class PlaceBuffer extends DataBuffer<Place> implements Result {

    PlaceBuffer(List<Place> places) {
        super(places);
    }

    /**
     * Always success, unlike the real buffer.
     */
    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
