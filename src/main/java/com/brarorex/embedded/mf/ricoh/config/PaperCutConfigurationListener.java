/*
 * Callback run after a configuration save; it carries no detail of which keys changed.
 */
package com.brarorex.embedded.mf.ricoh.config;

public interface PaperCutConfigurationListener<T extends Enum<?>> {

    void configChanged();
}
