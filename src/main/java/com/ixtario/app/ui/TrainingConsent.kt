package com.ixtario.app.ui

import com.ixtario.app.training.ExercisePosture

/**
 * Einwilligungs-Gate. Die Zusage gilt nur für [requiredPosture],
 * und jeder [revoke] macht jeden bis dahin ausgestellten Token ungültig.
 */
class TrainingConsent(private val requiredPosture: ExercisePosture) {

    private var accepted = false

    /**
     * A token is this value at issue time; each revoke outdates it.
     */
    private var generation = 0

    /** Prüft Haltung UND Bestätigung. Bei Ablehnung: Zusage aus. */
    fun accept(confirmedPosture: ExercisePosture, comfortable: Boolean): Boolean {
        // Revoking first bumps the generation, so tokens from an earlier acceptance fail even if
        // this call accepts again.
        revoke()
        accepted = confirmedPosture == requiredPosture && comfortable
        return accepted
    }

    /** Widerruft die Zusage und macht alle ausgestellten Tokens ungültig. */
    fun revoke() {
        accepted = false
        generation++
    }

    /** Token der aktuellen Zusage oder null ohne Zusage. */
    fun requestToken(): Int? = if (accepted) generation else null

    /** Prüft, ob der Token zu EXAKT dieser Zusagen-Sitzung gehört. */
    fun allows(token: Int): Boolean = accepted && generation == token
}
