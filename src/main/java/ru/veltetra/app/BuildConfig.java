package ru.veltetra.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "ru.veltetra.app";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "1.9.6.82";
  /** Сборка с пушами через FCM. */
  public static final boolean FCM = true;
}
