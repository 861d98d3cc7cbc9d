/*
 * Gson type token carrying the generic type List of QuestionBean, so a JSON array can be read into
 * that list.
 */
package com.fenritia.cloudsleep.requentquestion;

import com.google.gson.reflect.TypeToken;
import com.fenritia.cloudsleep.models.QuestionBean;

import java.util.List;

public final class FrequentQuestionListType extends TypeToken<List<? extends QuestionBean>> {
}
