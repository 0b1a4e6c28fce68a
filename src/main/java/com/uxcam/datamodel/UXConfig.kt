package com.uxcam.datamodel

/** The SDK configuration a manual start carries. */
class UXConfig
