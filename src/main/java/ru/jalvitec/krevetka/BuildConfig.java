package ru.jalvitec.krevetka;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false /* AUTO-GENERATED */;

  public static final String APPLICATION_ID = "ru.jalvitec.krevetka" /* AUTO-GENERATED */;

  public static final String BUILD_TYPE = "release" /* AUTO-GENERATED */;

  public static final int VERSION_CODE = 5 /* AUTO-GENERATED */;

  public static final String VERSION_NAME = "0.2.0-web" /* AUTO-GENERATED */;
}
