// Stand-in for io.smooch.core.Settings (Smooch chat service, not rebuilt).
package io.smooch.core;

public class Settings {
    public Settings(String appToken) {
    }

    public void setFileProviderAuthorities(String authorities) {
    }
}
