/*
 * Holds fixed release lists built once when the class loads. The descriptive field list follows
 * the declaration order of ReleaseStages, stage after stage, and keeps any duplicates across
 * stages. The plan map comes from Map.of and cannot be changed.
 */
package com.calvodex.servicedesk.release.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class ReleaseConstants {

    /** The descriptive fields of the release's stages. */
    public static final List<String> DESCRIPTIVE_FIELDS_IN_BASE_RELEASE = Arrays.stream(ReleaseAdminUtil.ReleaseStages.values())
            .flatMap(stage -> stage.getDescriptiveFields().stream()).collect(Collectors.toList());

    /** The text keys of the plan attachment fields. */
    public static final Map<String, String> DEFAULT_PLANS_I18N_MAP = Map.of("development_plan", "sdp.release.developmentplan", "test_plan",
            "sdp.release.testplan", "uat_test_plan", "sdp.release.uattestplan", "training_plan", "sdp.release.trainingplan", "review_plan",
            "sdp.release.reviewplan");

    /**
     * Private, so the class is never instantiated and only holds constants.
     */
    private ReleaseConstants() {
    }
}
