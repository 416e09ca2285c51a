/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps Android API on
 * the android.support.v4 Fragment (the served play-services-maps 17 extends the androidx Fragment):
 * a fragment whose view shows its GoogleMap; getMapAsync answers on the main thread once the view
 * exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        MapSurfaceView view = new MapSurfaceView(inflater.getContext(), map);
        map.attach(view);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.detach();
        }
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
