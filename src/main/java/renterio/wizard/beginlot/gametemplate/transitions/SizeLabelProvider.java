package renterio.wizard.beginlot.gametemplate.transitions;

/**
 * The group-size labels of the game-template transitions, the same as in the stage settings.
 */
class SizeLabelProvider extends renterio.settings.dialog.holders.stages.SizeLabelProvider {
}
