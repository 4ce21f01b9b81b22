/*
 * Validates and submits a new question. It reads the title and content from the view and stops
 * with a message dialog if either is empty. Otherwise it posts them to the API, then calls success
 * on the view or shows the server's error.
 */
package com.zalredex.christianlove.screen.seeting.question.edit

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError

import io.reactivex.functions.Consumer

import retrofit2.HttpException

class QuestionEditPresenter (private val view: QuestionEditContract.View) :QuestionEditContract.Presenter{


    override fun start() {

    }

    override fun viewEvent() {
    }

    override fun postQuestion() {

        if (view.title.isEmpty()){
            view.messageDialog("제목을 입력해주세요.")
            return
        }
        if (view.content.isEmpty()){
            view.messageDialog("내용을 입력해주세요.")
            return
        }

        // The request body sends the content under the key body and always sets category to
        // question.
        val qMap = HashMap<String, String>()
        qMap["title"] = view.title
        qMap["body"] = view.content
        qMap["category"] = "question"

        christianloveApi.postQuestions(qMap).autoDisposable(view.scopeProvider)
            .subscribe(Consumer {
                view.success()

            }, Consumer { t ->
                if (t is HttpException){
                    view.errorApiDialog(t.getError().data)
                }
                t.printStackTrace()
            })

    }
}
