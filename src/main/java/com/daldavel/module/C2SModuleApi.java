package com.daldavel.module;

/** The engine calls whose results go through a completion handler or the common delegate. */
public enum C2SModuleApi {
    SocialInitialize,
    SocialShow,
    SocialInfo
}
