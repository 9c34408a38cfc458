/*
 * One help question and its answer; with no setters, only deserialization or reflection fill the
 * fields.
 */
package br.com.fenrofen.rbt.main.help.faq;

import java.io.Serializable;

public class Faq implements Serializable {

    private String question;
    private String answer;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
