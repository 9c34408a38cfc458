/*
 * Response model that adds a list of FAQ entries to the fields of BaseResponse.
 */
package br.com.fenrofen.rbt.register.controllers;

import br.com.fenrofen.rbt.main.help.faq.Faq;
import br.com.fenrofen.rbt.requests.models.BaseResponse;

import java.util.ArrayList;

public class HelpFaqResponse extends BaseResponse {

    private ArrayList<Faq> questions;

    public ArrayList<Faq> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<Faq> questions) {
        this.questions = questions;
    }
}
