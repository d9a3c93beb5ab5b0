/*
 * The raw values of a rule being created, as the rules screen and the rules_add tool gather them:
 * every field as typed, possibly empty. draftRule keeps the ones the trigger uses and validates.
 */
package dev.beldevio.mobile.agent

data class RuleForm(
    val name: String,
    val trigger: TriggerKind,
    val app: String,
    val keyword: String,
    val side: ChargeSide?,
    val clock: String,
    val action: ActionKind,
    val actionText: String,
)
