/*
 * Gson type token that keeps the List of QuestionBean type readable at runtime for deserializing.
 */
package com.fenritia.cloudsleep.requentquestion;

import com.google.gson.reflect.TypeToken;
import com.fenritia.cloudsleep.models.QuestionBean;

import java.util.List;

public final class FaqQuestionListType extends TypeToken<List<? extends QuestionBean>> {
}
