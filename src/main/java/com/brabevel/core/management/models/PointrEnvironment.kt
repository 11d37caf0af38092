/*
 * Plain enum of five environments, used as the keys of LicenseKeyMap's EnumMap.
 */
package com.brabevel.core.management.models

/**
 * The backend environment a licence key belongs to. It also picks the name of the content file.
 */
enum class PointrEnvironment {
    DEV, QA, PREPROD, INTERNAL, PROD
}
