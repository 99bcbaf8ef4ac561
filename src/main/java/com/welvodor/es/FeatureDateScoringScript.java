/*
 * Scores each document by its most recent features.start_date value that lies before the moment
 * the script was created, so a later past start ranks higher. The factory builds one instance per
 * params map, and explain reports the same value that runAsFloat returns.
 */
package com.welvodor.es;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.search.Explanation;
import org.elasticsearch.common.Nullable;
import org.elasticsearch.index.fielddata.ScriptDocValues;
import org.elasticsearch.script.AbstractFloatSearchScript;
import org.elasticsearch.script.ExecutableScript;
import org.elasticsearch.script.ExplainableSearchScript;
import org.elasticsearch.script.NativeScriptFactory;

public class FeatureDateScoringScript extends AbstractFloatSearchScript implements ExplainableSearchScript {
	@Nullable
	Map<String, Object> params;
	/**
	 * Epoch milliseconds fixed at construction, so every document scored by one instance is
	 * compared to the same instant.
	 */
	public long query_millis = 0;

	public static class ScoringScriptFactory implements NativeScriptFactory {
		@Override
		public ExecutableScript newScript(@Nullable Map<String, Object> params) {
			return new FeatureDateScoringScript(params);
		}

		@Override
		public boolean needsScores() {
			return false;
		}
	}

	public FeatureDateScoringScript(@Nullable Map<String, Object> params) {
		query_millis = System.currentTimeMillis();
	}

	@Override
	public float runAsFloat() {
		ScriptDocValues.Longs dates = (ScriptDocValues.Longs)doc().get("features.start_date");
		if (dates == null) {
			return 0f;
		}
		long latest = 0;
		// Keeps the largest date strictly before query_millis, and the result stays 0 if none
		// qualifies; for example, dates 1000, 5000 and a future one give 5000.
		for(long date : dates) {
			if (date < query_millis && date > latest) {
				latest = date;
			}
		}
		return latest == Long.MAX_VALUE ? 0f : (float)latest;
	}

	@Override
    public Explanation explain(Explanation subQueryScore) throws IOException {
		return Explanation.match(runAsFloat(), "runAsFloat");
    }
}
