/*
 * Scores each document as a product of factors: popularity, a stored boost, tag, author and
 * category overlap with lists passed in params, a recency curve, and an optional random factor
 * that changes daily. The factory creates one instance per params map, and the constructor reads
 * the lists and the randomize flag and fixes the reference time. Each factor helper reads doc
 * values of the current document. explain recomputes every factor alongside the total.
 */
package com.welvodor.es;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.apache.lucene.search.Explanation;
import org.elasticsearch.common.Nullable;
import org.elasticsearch.index.fielddata.ScriptDocValues;
import org.elasticsearch.script.AbstractFloatSearchScript;
import org.elasticsearch.script.ExecutableScript;
import org.elasticsearch.script.ExplainableSearchScript;
import org.elasticsearch.script.NativeScriptFactory;

public class ViScoringScript extends AbstractFloatSearchScript implements ExplainableSearchScript {
	/**
	 * Scores reached at each duration boundary; dateScore interpolates linearly between
	 * consecutive pairs.
	 */
	public static final float DATE_SCORE_1W = 0.99f;
	public static final float DATE_SCORE_1M = 0.80f;
	public static final float DATE_SCORE_1Y = 0.30f;
	public static final float DATE_SCORE_10Y = 0.25f;
	// Durations in seconds
	public static final long DATE_1W = 60l*60*24*7;
	public static final long DATE_1M = 60l*60*24*30;
	public static final long DATE_1Y = 60l*60*24*365;
	public static final long DATE_10Y = 60l*60*24*365*10;

	public ArrayList<Object> user_tags = null;
	public ArrayList<Object> article_tags = null;
	public ArrayList<Object> article_authors = null;
	public ArrayList<Object> article_categories = null;
	public Boolean randomize = null;
	/**
	 * Epoch milliseconds at construction; dateScore and randomScore measure against it, so all
	 * documents share one reference instant.
	 */
	public long query_millis = 0;
	@Nullable
	Map<String, Object> params;

	public static class ScoringScriptFactory implements NativeScriptFactory {
		@Override
		public ExecutableScript newScript(@Nullable Map<String, Object> params) {
			return new ViScoringScript(params);
		}

		@Override
		public boolean needsScores() {
			return false;
		}
	}

	public ViScoringScript(@Nullable Map<String, Object> params) {
		// Lists are cast unchecked from params, and a missing key leaves the field null, which
		// matchingElements treats as no match.
		user_tags = (ArrayList<Object>)params.get("user_tags");
		article_tags = (ArrayList<Object>)params.get("article_tags");
		article_authors = (ArrayList<Object>)params.get("article_authors");
		article_categories = (ArrayList<Object>)params.get("article_categories");
		randomize = (Boolean)params.get("randomize");

		query_millis = System.currentTimeMillis();
		if (randomize == null) {
			randomize = false;
		}
		this.params = params;
	}

	/**
	 * Starts from score and adds increment once per document value found in expected, so a
	 * repeated value counts each time. The lookup boxes the value as an Integer, so only Integer
	 * entries in expected can match. Null or empty inputs return score unchanged.
	 */
	public static float matchingElements(ArrayList<Object> expected, ScriptDocValues.Longs actual, float score, float increment) {
		if (expected != null && actual != null && !expected.isEmpty() && !actual.isEmpty()) {
			for(Long item : actual) {
				if (expected.contains(item.intValue())) {
					score += increment;
				}
			}
		}
		return score;
	}

	public static float matchingElementsString(ArrayList<Object> expected, ScriptDocValues.Strings actual, float score, float increment) {
		if (expected != null && actual != null && !expected.isEmpty() && !actual.isEmpty()) {
			for(String item : actual) {
				if (expected.contains(item)) {
					score += increment;
				}
			}
		}
		return score;
	}

	protected float boostScore() {
		ScriptDocValues.Doubles boost = (ScriptDocValues.Doubles)doc().get("boost");
		if (boost == null || boost.isEmpty()) return 1f;
		return (float)boost.getValue();
	}

	protected float userTagsScore() {
		ScriptDocValues.Longs item_tags = (ScriptDocValues.Longs)doc().get("tagids");
		// Base 1 plus 0.2 per shared tag; for example, three shared tags give 1.6.
		return matchingElements(user_tags, item_tags, 1f, 0.2f);
	}

	protected float articleTagsScore() {
		ScriptDocValues.Longs item_tags = (ScriptDocValues.Longs)doc().get("tagids");
		return matchingElements(article_tags, item_tags, 1f, 0.2f);
	}

	protected float articleAuthorsScore() {
		ScriptDocValues.Longs item_authors = (ScriptDocValues.Longs)doc().get("authorids");
		return matchingElements(article_authors, item_authors, 1f, 0.1f);
	}

	protected float articleCategoriesScore() {
		ScriptDocValues.Strings item_categories = (ScriptDocValues.Strings)doc().get("categories");
		return matchingElementsString(article_categories, item_categories, 1f, 0.1f);
	}

	public static float interpolate(long t, long t1, long t2, float s1, float s2) {
		// Linear blend from s1 at t1 to s2 at t2; with delta three days into the first week, 1 +
		// (0.99 - 1) * 259200 / 604800 ≈ 0.9957.
		return s1 + (s2-s1)*(t-t1)/(t2-t1);
	}

	protected float dateScore() {
		ScriptDocValues.Longs date = (ScriptDocValues.Longs)doc().get("end_date");
		// Prefers end_date and falls back to pub_date; a document with neither scores the ten-year
		// floor.
		if (date == null || date.isEmpty()) {
			date = (ScriptDocValues.Longs)doc().get("pub_date");
			if (date == null)
				return DATE_SCORE_10Y;
		}
		// Distance in seconds in either direction, so future and past dates decay alike.
		long delta = Math.abs(query_millis - date.getValue()) / 1000;
		if (delta < 0) {
			return 1f;
		} else if (delta < DATE_1W) {
			return interpolate(delta, 0, DATE_1W, 1f, DATE_SCORE_1W);
		} else if (delta < DATE_1M) {
			return interpolate(delta,  DATE_1W, DATE_1M, DATE_SCORE_1W, DATE_SCORE_1M);
		} else if (delta < DATE_1Y) {
			return interpolate(delta, DATE_1M, DATE_1Y, DATE_SCORE_1M, DATE_SCORE_1Y);
		} else if (delta < DATE_10Y) {
			return interpolate(delta, DATE_1Y, DATE_10Y, DATE_SCORE_1Y, DATE_SCORE_10Y);
		}
		return DATE_SCORE_10Y;
	}

	protected float popularityScore() {
		ScriptDocValues.Longs popularity = (ScriptDocValues.Longs)doc().get("popularity.global");
		if (popularity == null)
			return 1f;
		long value = popularity.getValue();
		if (value == 0)
			return 1f;
		// Logarithmic growth keeps very popular documents from dominating; for example, 9 gives 1
		// + ln 10 ≈ 3.30.
		return 1f + (float)Math.log1p(value);
	}

	protected float randomScore() {
		// Returns a score between 1 and 2, seeded by the document id and the
		// current day, so it changes once a day.

		long seconds = query_millis/1000;
		// The two-hour shift before rounding to whole days makes the random factor change at 22:00
		// UTC rather than at midnight.
		seconds += 3600*2;

		long day = 3600*24;
		long rounded_time = seconds - (seconds%day);
		long django_id = ((ScriptDocValues.Longs)doc().get("django_id")).getValue();
		// The same document on the same day gets the same seed, so ordering stays stable within a
		// day; the result lies in [1, 2).
		long seed = django_id + rounded_time;
		Random generator = new Random(seed);
		return 1f+generator.nextFloat();
	}


	@Override
	public float runAsFloat() {
		// Every factor except dateScore defaults to 1 when its data is missing, and dateScore
		// falls to 0.25, so absent fields never zero the product.
		float score = popularityScore()*boostScore()*userTagsScore()*articleTagsScore()*articleAuthorsScore()*dateScore()*articleCategoriesScore();
		if (randomize) {
			score *= randomScore();
		}
		return score;
	}

	@Override
    public Explanation explain(Explanation subQueryScore) throws IOException {
		// Factors are evaluated again here rather than cached, and runAsFloat repeats them for the
		// total.
		ArrayList<Explanation> explanations = new ArrayList<Explanation>();
		explanations.add(Explanation.match(popularityScore(), "Popularity"));
		explanations.add(Explanation.match(boostScore(), "Boost"));
		explanations.add(Explanation.match(userTagsScore(), "User tags"));
		explanations.add(Explanation.match(articleTagsScore(), "Article tags"));
		explanations.add(Explanation.match(articleAuthorsScore(), "Article authors"));
		explanations.add(Explanation.match(articleCategoriesScore(), "Article categories"));
		explanations.add(Explanation.match(dateScore(), "Date"));
		if (randomize) {
			explanations.add(Explanation.match(randomScore(), "Random"));
		}
		return Explanation.match(runAsFloat(), "Product of", explanations);
	}
}
