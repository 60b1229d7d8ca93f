package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;

import belsatec.tools.DatabaseController;
import belsatec.uikit.RxDialog;

import torrotor.renderer.STLModelRenderer;
import torrotor.res.ResImg3D;

/**
 * Import of an STL model with step-wise point picking in its 3D preview: steps 0-1 place the
 * sphere marker, 2-3 the cylinder marker and 4-6 the box marker (STLModelRenderer advances the
 * step as each marker is first placed).
 */
public class STLImportDialog extends RxDialog {

    /** RGB colour given to imported STL models that carry none of their own (yellow). */
    public static final int DEFAULT_COLOR = 0xFFFF00;

    /**
     * Zero-based: the label shows m_Step + 1, so step 0 reads as 1.
     */
    private int m_Step = 0;
    private final JLabel m_StepLabel = new JLabel();
    private final STLModelRenderer m_Renderer;

    public STLImportDialog(Frame owner, DatabaseController dbContext) {
        super(owner, ResImg3D.L_IMPORT_STL, true);
        // The renderer receives this dialog before construction ends; m_StepLabel is already set
        // by its initializer, so an early nextStep call works.
        m_Renderer = new STLModelRenderer(dbContext, this);
        m_Renderer.init();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(m_Renderer, BorderLayout.CENTER);
        getContentPane().add(m_StepLabel, BorderLayout.SOUTH);
        // Set before pack() so the dialog is sized with the step text.
        updateStepLabel();
        pack();
    }

    public int getStep() {
        return m_Step;
    }

    public void nextStep() {
        m_Step++;
        updateStepLabel();
    }

    private void updateStepLabel() {
        m_StepLabel.setText(ResImg3D.L_STEP + " " + (m_Step + 1));
    }

    @Override
    protected void onOK() {
        dispose();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
}
