/*
 * Audits the two named mixin classes against their targets in the test host and expects an empty
 * problem list.
 */
package com.ellevan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.MixinAgent;

class MixinAuditTest {
    @Test
    void everyMixinAppliesToItsStandInTarget() {
        assertEquals(List.of(), MixinAgent.auditAll("com.ellevan.mixin.FullscreenMixin", "com.ellevan.mixin.JMChunkCacheMixin"));
    }
}
