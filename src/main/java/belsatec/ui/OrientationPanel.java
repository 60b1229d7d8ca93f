/*
 * Shows a sensor template image surrounded by four radio buttons for 0, 90, 180 and 270 degrees,
 * and keeps the template's orientation in step with them. The constructor builds the image control
 * first, because createGUI places it in the middle row between two of the buttons. Clicking a
 * button writes the angle into the template and notifies the listener. setOrientation and
 * setTemplateImage work the other way, refreshing the image and the selection without calling the
 * listener.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import sellemex.types.CTemplateImage;
import sellemex.typesg.TemplateImage;

/**
 * Ansicht Orientierung eines Sensors<br>
 */
public class OrientationPanel extends JPanel
{

  /** Konstruktor
   * @param _templ
   * @param _width
   * @param _imageParamListener
   */
  public OrientationPanel( TemplateImage _templ, int _width, IImageParamListener _imageParamListener )
  {
    setLayout( new BoxLayout(this,BoxLayout.Y_AXIS) );
    setAlignmentX( Component.LEFT_ALIGNMENT);
    setAlignmentY( Component.TOP_ALIGNMENT);

    m_ImageParamListener = _imageParamListener;
    m_TemplateImage = _templ;
    // Without a template, a new one of image type 3 is used, so later calls always have a template
    // to read and change.
    if( m_TemplateImage == null )
    {
      m_TemplateImage = new TemplateImage();
      m_TemplateImage.setImageType( 3 );
    }

    boolean byReference     = false;
    boolean toggleRefIcon  = false;
    int parentIndex             = 1;
    int imageAlign              = 1;

    m_ImageCtrl = new ImageControl(
      null, 
      null, 
      byReference,
      toggleRefIcon,
      parentIndex, 
      imageAlign );

    m_ImageCtrl.setCTemplateImage( new CTemplateImage(m_TemplateImage ), false );
    m_ImageCtrl.setBorder( null );
    // The control is made square, _width on each side.
    LayoutTools.setComponentSize( m_ImageCtrl, _width, _width );

    // GUI Aufbauen
    createGUI();
  }

  /** neues Templ Image
   * @param _templ
   */
  public void setTemplateImage( TemplateImage _templ )
  {
    m_TemplateImage = _templ;
    boolean zoom = false;
    m_ImageCtrl.setCTemplateImage( new CTemplateImage(m_TemplateImage ), zoom );

    // setSelected fires no action event, so the listener is not called here. An angle other than
    // the four values selects nothing new and leaves the previous button selected.
    for( int n=0; n<m_RbOrientation.length; n++ )
    {
      if( m_TemplateImage.getOrientation() == m_Orientations[n] )
      {
        m_RbOrientation[n].setSelected( true );
      }
    }
  }

  /** eine neue Orientierung
   * @param _orientation
   */
  public void setOrientation( int _orientation )
  {
    // Changes the current template in place, then reuses setTemplateImage to rebuild the displayed
    // image and sync the buttons.
    m_TemplateImage.setOrientation( _orientation );
    setTemplateImage( m_TemplateImage );
  }

  /**
   * @return die Orientierung
   */
  public int getOrientation()
  {
    return  m_TemplateImage.getOrientation();
  }

  /**
   * ReadOnly ein/aus
   * @param _value
   */
  public void setReadOnly( boolean _value )
  {
    if( m_RbOrientation != null )
    {
      for( int i = 0; i < m_RbOrientation.length; i++ )
      {
        // Clearing focusability as well keeps the keyboard from changing the orientation while
        // read-only.
        m_RbOrientation[i].setEnabled( !_value );
        m_RbOrientation[i].setFocusable( !_value );
      }
    }
  }


  //---Aufbau der Ansicht ---------------------------------------------------------
  /** Erzeugt das Display */
  void createGUI()
  {
    ButtonGroup group = new ButtonGroup();

    for( int n=0; n<m_RbOrientation.length; n++ )
    {
      Action act = new AbstractAction()
      {
        @Override
        public void actionPerformed( ActionEvent _e )
        {
          // The command is the angle stored under ACTION_COMMAND_KEY when the button was built,
          // for example "180" giving 180, so parsing cannot fail.
          String s = _e.getActionCommand();
          int orient = Integer.parseInt( s );
          m_TemplateImage.setOrientation( orient );
          if( m_ImageParamListener != null )
            m_ImageParamListener.orientationChanged( orient );
          repaint();
        }
      };
      act.putValue( javax.swing.Action.ACTION_COMMAND_KEY, Integer.toString( m_Orientations[n] ) );
      m_RbOrientation[n] = new JRadioButton( act );
      m_RbOrientation[n].setMargin( new Insets(0,0,0,0) );
      group.add( m_RbOrientation[n] );
      if( m_TemplateImage.getOrientation() == m_Orientations[n] )
      {
        m_RbOrientation[n].setSelected( true );
      }
    }

    // Buttons in Panels platzieren
    JPanel line;
    // Button 1 (90) sits on top, button 2 (180) left of the image, button 0 (0) right of it and
    // button 3 (270) below; the glue centres the top and bottom buttons.
    line = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
    line.add( Box.createHorizontalGlue() );
    line.add( m_RbOrientation[1] );
    line.add( Box.createHorizontalGlue() );

    JPanel lineM;
    lineM = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
    lineM.add( m_RbOrientation[2] );
    lineM.add( m_ImageCtrl );
    lineM.add( m_RbOrientation[0] );

    JPanel lineL;
    lineL = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
    lineL.add( Box.createHorizontalGlue() );
    lineL.add( m_RbOrientation[3] );
    lineL.add( Box.createHorizontalGlue() );

    add( line );
    add( lineM );
    add( lineL );

    setBorder( BorderFactory.createTitledBorder( ResBase.L_SENSOR_ORIENTATION ) );
  }



  // --- Elemente ----------------------------------------------------------------
  private TemplateImage m_TemplateImage;
  private final ImageControl m_ImageCtrl;

  /**
   * A parallel array: button n stands for m_Orientations[n] degrees.
   */
  private final JRadioButton[] m_RbOrientation = new JRadioButton[4];
  private final int[]          m_Orientations = {0,90,180,270};

  private IImageParamListener   m_ImageParamListener;

}
