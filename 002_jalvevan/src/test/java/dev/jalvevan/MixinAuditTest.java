/*
 * Hands all seven mixin class names, common and client, to MixinAgent.auditAll and expects an
 * empty list back, the case in which each one applies to its target.
 */
package dev.jalvevan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.MixinAgent;

class MixinAuditTest {
    @Test
    void everyMixinAppliesToItsStandInTarget() {
        assertEquals(List.of(), MixinAgent.auditAll("dev.jalvevan.mixin.WarshipDismountMixin", "dev.jalvevan.mixin.WarshipEngineMixin",
                "dev.jalvevan.mixin.WarshipMediaMixin", "dev.jalvevan.mixin.client.WarshipEngineSoundMixin", "dev.jalvevan.mixin.client.WaterFramesDisplayMixin",
                "dev.jalvevan.mixin.client.WaterFramesScreenMixin", "dev.jalvevan.mixin.client.WaterFramesSoundMixin"));
    }
}
