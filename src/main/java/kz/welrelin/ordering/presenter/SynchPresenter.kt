/*
 * Runs two independent background jobs for a SynchView, one downloading and storing routes and one
 * downloading and storing the reference dictionaries, and reports each as SynchState values. Both
 * intent streams are merged and moved to the Android main thread before render, so states pushed
 * from worker threads are rendered there. Each job sends a loading state, makes blocking network
 * calls on its own Thread, and ends with either an error state or a got-data state carrying the
 * update time read back from PreferenceHelper. The route job refuses to run while stored metering
 * points hold unsent edits.
 */
package kz.welrelin.ordering.presenter

import android.content.Context

import com.hannesdorfmann.mosby3.mvi.MviBasePresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import kz.welrelin.ordering.App
import kz.welrelin.ordering.network.models.Dict
import kz.welrelin.ordering.state.SynchState
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.utils.getRouteFromServerAPI
import kz.welrelin.ordering.view.SynchView

class SynchPresenter(private val ctx: Context) : MviBasePresenter<SynchView, SynchState>() {
    override fun bindIntents() {
        // Any emission starts loadRoutes; the emitted value itself is ignored.
        val loadRouteIntent = intent(SynchView::getRouteDataIntent)
                .flatMap { loadRoutes() }

        val getDictIntent = intent(SynchView::getDictDataIntent)
                .flatMap { getDict() }

        // With merge, a route job and a dictionary job can run at once, their states interleaved
        // in arrival order.
        val mergedObservable = Observable.merge(loadRouteIntent, getDictIntent)
        subscribeViewState(
                mergedObservable
                        .observeOn(AndroidSchedulers.mainThread()),
                SynchView::render
        )
    }

    private fun loadRoutes(): Observable<SynchState> {
        // The emitter is fed from a plain Thread started on subscription, keeping the network
        // calls off the subscribing thread.
        return Observable.create({ subscriber ->
            val thread = Thread(Runnable {
                try {
                    // Loading is sent before the unsent-edits check, so the view shows loading
                    // even when the job is then refused.
                    subscriber.onNext(SynchState.LoadingRouteState)
                    // Refused while a stored point holds edits not yet sent, as the route refresh
                    // is: storing the downloaded routes would drop them.
                    if (PreferenceHelper.getRoutesFromPreference(ctx).any { route -> route.task_set.any { task -> task.building.meteringpoint_set.any { it.updatedLocal != null } } }) {
                        // The state carries no message, so a refusal for unsent edits renders the
                        // same as a network failure.
                        subscriber.onNext(SynchState.ErrorRouteState)
                    } else {
                        // The downloaded routes replace the stored ones, and the update time is
                        // stamped only after that save returns.
                        PreferenceHelper.saveRoutesToPreference(getRouteFromServerAPI(ctx, 0), ctx)
                        PreferenceHelper.setLastUpdate(Calendar.getInstance().timeInMillis, ctx)
                        val df = SimpleDateFormat("dd MMMM yyyy HH:mm")
                        // The time shown is formatted from the value just stored: day, full month
                        // name, year and 24-hour time.
                        subscriber.onNext(SynchState.GotRouteDataState(df.format(PreferenceHelper.getLastUpdate(ctx))))
                    }
                } catch (e: Exception) {
                    // Any exception from reading, downloading or saving becomes ErrorRouteState
                    // and is not rethrown.
                    subscriber.onNext(SynchState.ErrorRouteState)
                }
            })
            thread.start()
        })
    }

    /**
     * Sends the same five dictionary requests as the route refresh, but reports the outcome:
     * LoadingDictState first, then GotDictDataState or ErrorDictState.
     */
    private fun getDict(): Observable<SynchState> {
        return Observable.create({ subscriber ->
            val thread = Thread(Runnable {
                var gotresponse = true
                // Empty defaults mean a failed optional sealing-place request still saves an empty
                // list.
                var data_acc: List<Dict> = ArrayList<Dict>()
                var data_typ: List<Dict> = ArrayList<Dict>()
                var data_cust: List<Dict> = ArrayList<Dict>()
                var data_seal: List<Dict> = ArrayList<Dict>()
                var data_viol: List<Dict> = ArrayList<Dict>()
                try {
                    subscriber.onNext(SynchState.LoadingDictState)

                    //  берем типы учета
                    val responseacc = App.api.api.getAccountingType("Token " + PreferenceHelper.getToken(ctx)).execute()

                    // A non-200 code or null body on a required dictionary marks the set
                    // incomplete; the remaining requests still run.
                    if (responseacc.code() == 200 && responseacc.body() != null) {
                        data_acc = responseacc.body()!!
                    } else {
                        gotresponse = false
                    }

                    //  берем типовые ситуации
                    val responsetyp = App.api.api.getTypicalSituation("Token " + PreferenceHelper.getToken(ctx)).execute()
                    if (responsetyp.code() == 200 && responsetyp.body() != null) {
                        data_typ = responsetyp.body()!!
                    } else {
                        gotresponse = false
                    }

                    //  берем типы заказчика
                    val responsecust = App.api.api.getCustomerType("Token " + PreferenceHelper.getToken(ctx)).execute()
                    if (responsecust.code() == 200 && responsecust.body() != null) {
                        data_cust = responsecust.body()!!
                    } else {
                        gotresponse = false
                    }

                    //  берем опломбированые места (необязательный справочник)
                    val responseseal = App.api.api.getSealingPlace("Token " + PreferenceHelper.getToken(ctx)).execute()
                    // No else branch: sealing places are optional, so their failure does not block
                    // saving.
                    if (responseseal.code() == 200 && responseseal.body() != null) {
                        data_seal = responseseal.body()!!
                    }

                    //  берем нарушения
                    val responsevio = App.api.api.getViolation("Token " + PreferenceHelper.getToken(ctx)).execute()
                    if (responsevio.code() == 200 && responsevio.body() != null) {
                        data_viol = responsevio.body()!!
                    } else {
                        gotresponse = false
                    }
                } catch (e: Exception) {
                    // ErrorDictState is sent here once; the return keeps the else branch below
                    // from sending it again.
                    subscriber.onNext(SynchState.ErrorDictState)
                    gotresponse = false
                    return@Runnable
                }

                // Saving the five lists only together keeps the stored dictionaries from mixing
                // sets from different requests.
                if (gotresponse && data_acc != null && data_typ != null && data_cust != null && data_viol != null) {
                    PreferenceHelper.saveDictAccounting(data_acc, ctx)
                    PreferenceHelper.saveDictTypical(data_typ, ctx)
                    PreferenceHelper.saveDictCustomerType(data_cust, ctx)
                    PreferenceHelper.saveDictSealingPlace(data_seal, ctx)
                    PreferenceHelper.saveDictViolation(data_viol, ctx)

                    val currentDateTime = Calendar.getInstance()
                    PreferenceHelper.setLastDictUpdate(currentDateTime.timeInMillis, ctx)
                    val df = SimpleDateFormat("dd MMMM yyyy HH:mm")
                    // The displayed time is read back from preferences right after it is stamped.
                    val LastUpdate = df.format(PreferenceHelper.getLastDictUpdate(ctx))
                    subscriber.onNext(SynchState.GotDictDataState(LastUpdate))
                } else {
                    // Reached when a required dictionary answered with a non-200 code or no body.
                    subscriber.onNext(SynchState.ErrorDictState)
                }
            })
            thread.start()
        })
    }


}
