/*
 * Defines the print wizard's preview chapter: one PreviewPage built on the wizard, a button color
 * taken from index 1 of the system color triad, and a translated button label.
 */
package renterio.wizard.print.preview;

import common.T;

import org.eclipse.swt.graphics.Color;

import renterio.util.GUI;
import renterio.wizard.WizardChapter;
import renterio.wizard.print.PrintWizard;

public class PreviewChapter extends WizardChapter
{
   public PreviewChapter(PrintWizard wizard)
   {
      appendPages(new PreviewPage(wizard));
   }

   @Override
   public Color getButtonColor()
   {
      return GUI.getSystemTriade()[1];
   }

   @Override
   public String getButtonLabel()
   {
      return T.T("Förhandsgranska");
   }
}
