/*
 * Shows a map with a marker at a fixed location and one marker for each building in the current
 * route's tasks. When the view is created, the camera first flies to that location and the markers
 * are added. The camera then moves to the first task's building, if there is one. Tapping a
 * building marker shows its name in a toast. onStart and onStop pass the lifecycle on to MapKit
 * and to the map view.
 */
package kz.welrelin.ordering.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.MapObjectTapListener
import com.yandex.mapkit.mapview.MapView
import com.yandex.runtime.image.ImageProvider
import kz.welrelin.ordering.R
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper

class MapDialogFragment : Fragment() {

    private val MAPKIT_API_KEY = "YOUR_MAPKIT_API_KEY"
    /**
     * Read once when the fragment is constructed, so later changes to Common.curPoint do not move
     * this marker or the first camera target.
     */
    private val TARGET_LOCATION = Common.curPoint

    private var mapView: MapView? = null
    /**
     * The map holds its tap listeners weakly, so they are kept here for as long as the screen.
     */
    private val tapListeners = mutableListOf<MapObjectTapListener>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mapView = view.findViewById<MapView>(R.id.mapview)
        // Zoom is 14, with azimuth and tilt 0. This one-second smooth flight is replaced by the
        // move to the first building whenever the route has at least one task.
        mapView!!.map.move(
            CameraPosition(TARGET_LOCATION, 14.0f, 0.0f, 0.0f),
            Animation(Animation.Type.SMOOTH, 1f),
            null
        )
        val map = mapView!!.map
        val mapObjects: MapObjectCollection = map.mapObjects
        // The fixed location gets the black icon, while building markers use the plain one, so the
        // two kinds can be told apart.
        val placemark = mapObjects.addPlacemark(TARGET_LOCATION)
        placemark.setOpacity(0.5f)
        placemark.setDraggable(false)
        placemark.setIcon(
            ImageProvider.fromResource(requireContext(), R.drawable.placeholder_black)
        )

        // The route shown is the one at Common's routeIndex. That index must be within the stored
        // list, or the lookup throws.
        val routesModels = PreferenceHelper
            .getRoutesFromPreference(context!!)
        // Stays 0 until the first task's marker is placed, so at most one extra camera move
        // happens. With an empty task_set the camera stays on the fixed location.
        var i = 0
        for (task in routesModels[Common(context!!).routeIndex].task_set)
        {
            val buildingPoint = Point(
                task.building.gps_lat,
                task.building.gps_long
            )
            val buildingPlacemark = mapObjects.addPlacemark(buildingPoint)
            buildingPlacemark.setOpacity(0.5f)
            buildingPlacemark.isDraggable = false
            buildingPlacemark.setIcon(
                ImageProvider.fromResource(requireContext(), R.drawable.placeholder)
            )
            buildingPlacemark.addTapListener(MapObjectTapListener { _, _ ->
                Toast.makeText(
                    requireContext(),
                    "Номер здания: ${task.building.name}",
                    Toast.LENGTH_SHORT
                )
                    .show()

                // Returning true marks the tap as handled by this marker.
                true
            }.also { tapListeners.add(it) })
            // Centre the camera on the first task's building only
            if (i == 0) {
                mapView!!.map.move(
                    CameraPosition(buildingPoint, 14.0f, 0.0f, 0.0f),
                    Animation(Animation.Type.SMOOTH, 1f),
                    null
                )
                i = 1
            }
        }

    }

    override fun onStop() {
        mapView?.onStop()
        MapKitFactory.getInstance().onStop()
        super.onStop()
    }

    /**
     * MapKit is started before the map view here and stopped after it in onStop, so the view only
     * runs while MapKit is started.
     */
    override fun onStart() {
        super.onStart()
        MapKitFactory.getInstance().onStart()
        mapView?.onStart()
    }
}
