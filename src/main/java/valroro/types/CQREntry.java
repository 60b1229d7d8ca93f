/*
 * Pairs a CPatient with a boolean image status flag in a mutable Serializable record; both fields
 * hold their defaults, null and false, until the setters run.
 */
package valroro.types;

import java.io.Serializable;

import solmetra.types.CPatient;

//******************************************************************************
public class CQREntry implements Serializable
{
  //****************************************************************************
  private CPatient      	m_CPatient;
  private boolean      		m_ImageStatus;         
  
  //****************************************************************************
  public void 				setCPatient(CPatient patient)	{ m_CPatient = patient; }
  public CPatient  			getCPatient() 					{ return m_CPatient; }

  public boolean   		 	getImageStatus()                { return m_ImageStatus; }
  public void   		 	setImageStatus(boolean bValue)  { m_ImageStatus = bValue; }

}
//******************************************************************************
