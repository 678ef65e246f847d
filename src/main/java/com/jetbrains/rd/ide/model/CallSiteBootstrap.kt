package com.jetbrains.rd.ide.model

/** Holds the bootstrap methods of the linked call sites; their (hidden) names are looked up at run time. */
class CallSiteBootstrap
