/*
 * Wires the action button to the question view: start subscribes once to actionClick, with
 * disposal tied to the view's scopeProvider. The first click moves to EDIT, which sets isEdit, so
 * the next click calls editSuccessClick.
 */
package com.zalredex.christianlove.screen.seeting.question

import com.zalredex.christianlove.utils.autoDisposable
import io.reactivex.functions.Consumer
import kotlin.Unit

class QuestionPresenter(private val view: QuestionContract.View): QuestionContract.Presenter {

    override fun start() {
        viewEvent()
    }

    override fun viewEvent() {
        view.actionClick.autoDisposable(view.scopeProvider)
                .subscribe(object : Consumer<Unit> {
                    override fun accept(t: Unit?) {
                        if(!view.isEdit) {
                            view.moveFragment(QuestionContract.View.Type.EDIT)
                        } else {
                            view.editSuccessClick()
                        }
                    }
                })
    }

}
