/*
 * A synchronization screen built on Mosby MVI. Clicks on the two buttons become intent streams for
 * SynchPresenter, and the presenter's states come back through render. On view creation it shows
 * when the dictionaries and the routes were last updated, using timestamps kept in preferences.
 * For each sync, a loading state disables and greys its button and hides its error text. An error
 * state re-enables the button and shows the error text, and a success state re-enables the button,
 * shows the new update time and pops a snackbar.
 */
package kz.welrelin.ordering.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.mosby3.mvi.MviFragment
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.text.SimpleDateFormat
import kz.welrelin.ordering.R
import kz.welrelin.ordering.presenter.SynchPresenter
import kz.welrelin.ordering.state.SynchState
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.view.SynchView

class SynchFragment : MviFragment<SynchView, SynchPresenter>(), SynchView {

    private lateinit var getRoute: BehaviorSubject<Boolean>
    private lateinit var getDict: BehaviorSubject<Boolean>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        getRoute = BehaviorSubject.create()
        getDict = BehaviorSubject.create()
        return inflater.inflate(R.layout.fragment_synchronization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Синхронизация"
        Log.d("SyncTime" ,PreferenceHelper.getLastDictUpdate(context!!).toString())

        // A stored -1 means the dictionaries were never fetched. Any other value is treated as
        // epoch milliseconds, which SimpleDateFormat.format accepts as a Number and renders as
        // day, full month name, year, hour and minute in the default locale.
        if (PreferenceHelper.getLastDictUpdate(context!!)!! != -1L){
            val sdf = SimpleDateFormat("dd MMMM yyyy HH:mm")
            val formatted = sdf.format(PreferenceHelper.getLastDictUpdate(context!!))
            this.view!!.findViewById<TextView>(R.id.tv_dict_update).text = "Последнее обновление : $formatted"
        }else{
            this.view!!.findViewById<TextView>(R.id.tv_dict_update).text = "Последнее обновление : нет"
        }

        // The route timestamp gets the same -1 check and the same format.
        if (PreferenceHelper.getLastUpdate(context!!)!! != -1L){
            val sdf = SimpleDateFormat("dd MMMM yyyy HH:mm")
            val formatted = sdf.format(PreferenceHelper.getLastUpdate(context!!))
            this.view!!.findViewById<TextView>(R.id.tv_route_update).text = "Последнее обновление : $formatted"
        }else{
            this.view!!.findViewById<TextView>(R.id.tv_route_update).text = "Последнее обновление : нет"
        }


    }

    /**
     * Mosby calls this to build the presenter, and it needs the context, so the fragment must be
     * attached when it runs.
     */
    override fun createPresenter(): SynchPresenter = SynchPresenter(context!!)

    /**
     * Each click on btn_route is one intent item. The view is read when this method is called, so
     * it must already exist when the presenter binds its intents.
     */
    override fun getRouteDataIntent(): Observable<Any> = RxView.clicks(this.view!!.findViewById<MaterialButton>(R.id.btn_route))

    override fun getDictDataIntent(): Observable<Any> = RxView.clicks(this.view!!.findViewById<MaterialButton>(R.id.btn_dict))

    /**
     * Each branch changes only the dictionary controls or only the route controls, so a state from
     * one sync leaves the other sync's button and texts as they were. lastUpdate is shown exactly
     * as the state gives it, without the date formatting used in onViewCreated.
     */
    override fun render(state: SynchState) {
        when (state) {
            is SynchState.GotDictDataState -> {
                requireView().findViewById<MaterialButton>(R.id.btn_dict).isEnabled = true
                requireView().findViewById<MaterialButton>(R.id.btn_dict).setBackgroundColor(requireContext().getColor(R.color.orangeDark))
                requireView().findViewById<TextView>(R.id.tv_error_dict).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.tv_dict_update).text = "Последнее обновление : ${state.lastUpdate}"
                Snackbar.make(requireView().findViewById<MaterialButton>(R.id.btn_dict), "Данные о справочниках успешно получены", Snackbar.LENGTH_SHORT).show()
            }
            is SynchState.ErrorDictState -> {
                requireView().findViewById<MaterialButton>(R.id.btn_dict).isEnabled = true
                requireView().findViewById<MaterialButton>(R.id.btn_dict).setBackgroundColor(requireContext().getColor(R.color.orangeDark))
                requireView().findViewById<TextView>(R.id.tv_error_dict).visibility = View.VISIBLE
            }
            is SynchState.LoadingDictState -> {
                // A disabled button emits no clicks, so no new dictionary intent can fire until an
                // error or success state enables it again.
                requireView().findViewById<MaterialButton>(R.id.btn_dict).isEnabled = false
                requireView().findViewById<MaterialButton>(R.id.btn_dict).setBackgroundColor(requireContext().getColor(R.color.greyLight))
                requireView().findViewById<TextView>(R.id.tv_error_dict).visibility = View.INVISIBLE
            }
            is SynchState.GotRouteDataState -> {
                requireView().findViewById<MaterialButton>(R.id.btn_route).isEnabled = true
                requireView().findViewById<MaterialButton>(R.id.btn_route).setBackgroundColor(requireContext().getColor(R.color.orangeDark))
                requireView().findViewById<TextView>(R.id.tv_error_route).visibility = View.INVISIBLE
                requireView().findViewById<TextView>(R.id.tv_route_update).text = "Последнее обновление : ${state.lastUpdate}"
                Snackbar.make(requireView().findViewById<MaterialButton>(R.id.btn_dict), "Данные о маршрутах успешно получены", Snackbar.LENGTH_SHORT).show()
            }
            is SynchState.ErrorRouteState -> {
                requireView().findViewById<MaterialButton>(R.id.btn_route).isEnabled = true
                requireView().findViewById<MaterialButton>(R.id.btn_route).setBackgroundColor(requireContext().getColor(R.color.orangeDark))
                requireView().findViewById<TextView>(R.id.tv_error_route).visibility = View.VISIBLE
            }
            is SynchState.LoadingRouteState -> {
                // The route button is blocked the same way while its load runs.
                requireView().findViewById<MaterialButton>(R.id.btn_route).isEnabled = false
                requireView().findViewById<MaterialButton>(R.id.btn_route).setBackgroundColor(requireContext().getColor(R.color.greyLight))
                requireView().findViewById<TextView>(R.id.tv_error_route).visibility = View.INVISIBLE
            }
        }
    }

}
