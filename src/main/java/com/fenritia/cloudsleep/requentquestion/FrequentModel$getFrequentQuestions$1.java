package com.fenritia.cloudsleep.requentquestion;

import com.google.gson.reflect.TypeToken;
import com.fenritia.cloudsleep.models.QuestionBean;

import java.util.List;

/**
 * This subclass keeps List<? extends QuestionBean> at run time for Gson parsing.
 */
public final class FrequentModel$getFrequentQuestions$1 extends TypeToken<List<? extends QuestionBean>> {
}
