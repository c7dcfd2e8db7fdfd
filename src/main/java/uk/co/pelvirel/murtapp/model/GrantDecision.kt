/*
 * Decision values per origin and feature; the grant and deny helpers store the Always values.
 */
package uk.co.pelvirel.murtapp.model

enum class GrantDecision {
    Ask,
    AllowAlways,
    DenyAlways,
}
