/* Stand-in for the AI platform's training and prediction service: learns a naive Bayes text classifier from the labelled rows it is handed and predicts the most likely label of a text. */
package com.calvodex.zia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class ZiaPlatform {

    /** Model name -> label -> word -> count; a label's row count is kept under the word "", its word total under "\0". */
    private static final Map<String, Map<String, Map<String, Integer>>> MODELS = new ConcurrentHashMap<>();

    private ZiaPlatform() {
    }

    /** Learns the model from rows {text, label}, in place of what it knew. */
    public static void train(String model, List<String[]> rows) {
        Map<String, Map<String, Integer>> labels = new HashMap<>();
        for (String[] row : rows) {
            Map<String, Integer> counts = labels.computeIfAbsent(row[1], label -> new HashMap<>());
            counts.merge("", 1, Integer::sum);
            for (String word : words(row[0])) {
                counts.merge(word, 1, Integer::sum);
                counts.merge("\0", 1, Integer::sum);
            }
        }
        MODELS.put(model, labels);
    }

    public static boolean hasModel(String model) {
        return MODELS.containsKey(model);
    }

    /** {prediction, confidence}: the label of the highest posterior probability; "Unknown" when the model knows no word of the text. */
    public static JSONObject predict(String model, String text) {
        Map<String, Map<String, Integer>> labels = MODELS.getOrDefault(model, Map.of());
        List<String> known = new ArrayList<>();
        for (String word : words(text)) {
            if (labels.values().stream().anyMatch(counts -> counts.containsKey(word))) {
                known.add(word);
            }
        }
        if (known.isEmpty()) {
            return new JSONObject().put("prediction", "Unknown").put("confidence", 0);
        }
        long vocabulary = labels.values().stream().flatMap(counts -> counts.keySet().stream())
                .filter(word -> word.length() > 0 && !"\0".equals(word)).distinct().count();
        int rows = labels.values().stream().mapToInt(counts -> counts.get("")).sum();
        Map<String, Double> scores = new HashMap<>();
        labels.forEach((label, counts) -> {
            double score = Math.log((double) counts.get("") / rows);
            for (String word : known) {
                score += Math.log((counts.getOrDefault(word, 0) + 1.0) / (counts.getOrDefault("\0", 0) + vocabulary));
            }
            scores.put(label, score);
        });
        String best = scores.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        double total = scores.values().stream().mapToDouble(score -> Math.exp(score - scores.get(best))).sum();
        return new JSONObject().put("prediction", best).put("confidence", 1 / total);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : String.valueOf(text).toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }
}
