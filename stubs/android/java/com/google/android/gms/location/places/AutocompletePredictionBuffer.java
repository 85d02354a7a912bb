// Stand-in for Google Play services places: AutocompletePredictionBuffer, the predictions of one
// autocomplete query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class AutocompletePredictionBuffer extends DataBuffer<AutocompletePrediction> implements Result {

    AutocompletePredictionBuffer(List<AutocompletePrediction> predictions) {
        super(predictions);
    }

    /**
     * Always success, unlike the real buffer.
     */
    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }
}
