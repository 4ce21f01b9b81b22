/*
 * Loads the question list from the API and, for a row click, reloads it and opens the question at
 * that index. Both subscriptions end with the view's scopeProvider through autoDisposable. HTTP
 * errors show the server's error data, and every error is printed.
 */
package com.zalredex.christianlove.screen.seeting.question.list

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import retrofit2.HttpException

class QuestionListPresenter (private val view: QuestionListContract.View) : QuestionListContract.Presenter{


    override fun start() {
    }

    override fun viewEvent() {
    }

    /**
     * Each call fetches the whole list again; with isClick false, as from onResume, the items are
     * only set.
     */
    override fun getQuestion(isClick : Boolean, position: Int) {
        christianloveApi.getQuestions().autoDisposable(view.scopeProvider)
            .subscribe(Consumer {list->
                view.setItems(list)

                if (isClick)
                // The position comes from the old list; a row gone from the reloaded list opens
                // nothing.
                list.getOrNull(position)?.let(view::moveQuestionRead)

            }, Consumer { t ->
                if (t is HttpException){
                    view.errorApiDialog(t.getError().data)

                }
                t.printStackTrace()

            })
    }

    override fun itemClick(clickEvent: Observable<Int>): Disposable {
        // Reloads the list, then opens the clicked question
        return clickEvent.autoDisposable(view.scopeProvider)
            .subscribe(Consumer<Int> { integer ->
                getQuestion(true,integer)

            })
    }
}
