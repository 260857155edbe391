/*
 * Refreshes the locally stored routes and reference dictionaries on request and reports each
 * outcome to a RoutesView as RoutesState values. Each Boolean from the view's data intent starts a
 * background thread through clickRefreshRoutesFromServer. True runs a server refresh and false
 * only republishes what is stored. A refresh refuses to download routes while stored metering
 * points hold unsent local edits, but still calls refreshDicts, and otherwise downloads routes and
 * stamps the update time. Routes, dictionaries and update times live in PreferenceHelper, and the
 * final GotDataState is built from what is stored there, not from the download.
 */
package kz.welrelin.ordering.presenter

import android.content.Context

import com.hannesdorfmann.mosby3.mvi.MviBasePresenter

import io.reactivex.Observable

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import kz.welrelin.ordering.App
import kz.welrelin.ordering.network.models.Dict
import kz.welrelin.ordering.state.RoutesState
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.utils.getRouteFromServerAPI
import kz.welrelin.ordering.view.RoutesView

class RoutesPresenter(private val ctx: Context) : MviBasePresenter<RoutesView, RoutesState>() {
    override fun bindIntents() {
        // flatMap keeps earlier inner observables alive, so a second intent during a refresh
        // starts another thread alongside the first.
        val loadDataIntent = intent(RoutesView::getDataIntent)
                .flatMap { aBoolean -> clickRefreshRoutesFromServer(aBoolean) }


        subscribeViewState(
                loadDataIntent
                , RoutesView::render)
    }

    private fun clickRefreshRoutesFromServer(buttonpressed: Boolean): Observable<RoutesState> {
        // The network work runs on a plain Thread started on subscription, and states are pushed
        // from that thread in the order reached below.
        return Observable.create({ subscriber ->
            val thread = Thread(Runnable {
                // False skips all server work and falls through to republishing the stored routes.
                if (buttonpressed) {
                    try {
                        //  проверяем есть ли в локальной БД маршруты которые еще не отправлены на сервер
                        //  в этом случае сообщаем пользователю и не даем обновить данные

                        var hasnewdata = false
                        // Collects one line per point with unsent edits; e.g. route 5, building
                        // "A", point "P1" adds "Route ID: 5, Task: A, Point: P1" and a newline.
                        var errormessage = ""
                        val data = PreferenceHelper.getRoutesFromPreference(ctx)
                        for (i in data.indices) {
                            for (j in data[i].task_set.indices) {
                                for (k in data[i].task_set[j].building.meteringpoint_set.indices) {
                                    // A non-null updatedLocal marks a point edited on the device
                                    // and not yet sent; all three levels are scanned so every such
                                    // point is listed.
                                    if (data[i].task_set[j].building.meteringpoint_set[k].updatedLocal != null) {
                                        errormessage += "Route ID: " + data[i].id + ", Task: " + data[i].task_set[j].building.name + ", Point: " + data[i].task_set[j].building.meteringpoint_set[k].name + "\n"
                                        hasnewdata = true
                                    }
                                }
                            }
                        }

                        if (hasnewdata) {
                            // The header is prepended once after the scan, so the user gets a
                            // single message listing every blocking point.
                            errormessage = "Есть неотправленные маршруты. Необходимо их отправить прежде чем обновлять данные:\n" + errormessage
                            subscriber.onNext(RoutesState.ServerErrorState(errormessage))
                        }


                        //  обновляем справочники
                        refreshDicts()

                        // The dictionaries were refreshed above even when unsent data blocks this
                        // step; only the route download is skipped.
                        if (!hasnewdata)   //  если нет неотправленных данных
                        {
                            subscriber.onNext(RoutesState.LoadingState)
                            //  обновляем данные с сервера
                            val routes = getRouteFromServerAPI(ctx, 0)
                            // A null or empty result leaves the stored routes untouched, and those
                            // old routes are still shown below.
                            if (routes != null && routes.size > 0) {
                                PreferenceHelper.saveRoutesToPreference(routes, ctx)
                            } else {
                                subscriber.onNext(RoutesState.ServerErrorState("У вас нет маршрутов в работе"))
                            }

                            // The last-update time is stamped whether or not new routes were
                            // stored.
                            val currentDateTime = Calendar.getInstance()
                            PreferenceHelper.setLastUpdate(currentDateTime.timeInMillis, ctx)
                        }
                    } catch (e: Exception) {
                        // A failure in the scan or the route download ends here; refreshDicts
                        // handles its own exceptions.
                        subscriber.onNext(RoutesState.ServerErrorState(e.message))
                    }
                }

                // Runs for both true and false and after errors, so the view receives the stored
                // routes whenever any exist; with none stored, nothing more is sent.
                if (PreferenceHelper.getRoutesFromPreference(ctx) != null && PreferenceHelper.getRoutesFromPreference(ctx).size > 0) {
                    // Day, full month name, year and 24-hour time, in the device's default locale.
                    val df = SimpleDateFormat("dd MMMM yyyy HH:mm")
                    val data = PreferenceHelper.getRoutesFromPreference(ctx)
                    val LastUpdate = df.format(PreferenceHelper.getLastUpdate(ctx))
                    subscriber.onNext(RoutesState.GotDataState(data, LastUpdate))
                }
            })
            thread.start()
        })
    }

    /**
     * Fetches the five dictionaries one after another with blocking calls and stores them only if
     * all required ones arrived; failures are silent and keep the previous dictionaries and
     * dictionary update time.
     */
    private fun refreshDicts() {
        var gotresponse = true
        // Empty defaults let the optional sealing-place list be saved as empty when its request
        // fails.
        var data_acc: List<Dict> = ArrayList<Dict>()
        var data_typ: List<Dict> = ArrayList<Dict>()
        var data_cust: List<Dict> = ArrayList<Dict>()
        var data_seal: List<Dict> = ArrayList<Dict>()
        var data_viol: List<Dict> = ArrayList<Dict>()
        try {   //  берем типы учета
            val responseacc = App.api.api.getAccountingType("Token " + PreferenceHelper.getToken(ctx)).execute()

            // A non-200 code or null body marks the set incomplete, but the later requests are
            // still made.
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
            // An exception stops the remaining requests and discards whatever was fetched.
            gotresponse = false
        }

        // All five lists are written together, so stored dictionaries never mix sets from
        // different refreshes.
        if (gotresponse && data_acc != null && data_typ != null && data_cust != null && data_viol != null) {
            PreferenceHelper.saveDictAccounting(data_acc, ctx)
            PreferenceHelper.saveDictTypical(data_typ, ctx)
            PreferenceHelper.saveDictCustomerType(data_cust, ctx)
            PreferenceHelper.saveDictSealingPlace(data_seal, ctx)
            PreferenceHelper.saveDictViolation(data_viol, ctx)

            val currentDateTime = Calendar.getInstance()
            PreferenceHelper.setLastDictUpdate(currentDateTime.timeInMillis, ctx)
        }
    }


}
