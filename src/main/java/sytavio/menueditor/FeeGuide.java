/*
 * Loads a plain-text fee guide into a static table keyed by procedure code, lets a user edit a fee
 * rule string in a dialog, and turns a rule plus a tooth selection into cost range text.
 * readFeeGuide fills m_Guide, which both the dialog's code combo and getCostRange read, so the
 * guide has to be loaded before either is used. A rule is a semicolon-separated list of
 * type:sites:code subrules. The dialog holds the rule as three parallel lists and rebuilds the
 * string from them with makeRule. getCostRange parses the same form and picks its pricing mode
 * from the first subrule's type.
 */
package sytavio.menueditor;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.ui.DentalRecord;

import vallanix.tools.LoginDialog;

import ralradex.tools.StrTools;

public class FeeGuide {
	
	/**
	 * Shared table that readFeeGuide fills; when a later line repeats a code, a warning is printed
	 * and the new entry replaces the old one.
	 */
	public static Hashtable<Integer,FeeGuide> m_Guide = new Hashtable<Integer,FeeGuide>();
	
	public int m_Code;
	public double m_LowFee;
	public double m_HighFee;
	public String m_Comment;
	
	public FeeGuide(int code,double low,double high,String comment) {
		m_Code = code;
		m_LowFee = low;
		m_HighFee = high;
		m_Comment = comment;
	}
	
	@Override
	public String toString() {
		// Pads the code to three digits, so 7 becomes "007" and 42 becomes "042", while longer
		// codes are left as they are. This text is also the sort key for the code combo, so the
		// padding puts 42 before 100.
		String c = Integer.toString(m_Code);
		if(c.length()==1) c = "00"+c;
		if(c.length()==2) c = "0"+c;
		return c+" "+m_Comment;
	}
	
	public static void readFeeGuide(File guide) {
		// Any exception, including a missing file or a parse error thrown by the byte version, is
		// printed to System.out and leaves the entries already added in m_Guide.
		try (FileInputStream fis = new FileInputStream(guide)) {
			byte[] bytes = new byte[(int)guide.length()];
			fis.read(bytes);
			readFeeGuide(bytes);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
	
	/**
	 * Expects lines of the form "code low[-high] ... #comment" split on single spaces. For
	 * example, "105 300-450 # Extraction" gives code 105, low 300, high 450 and the text after '#'
	 * passed through StrTools.lrtrimS. Lines under five characters, lines starting with '#' and
	 * lines with fewer than two parts are skipped.
	 */
	public static void readFeeGuide(byte[] in) {
		ByteArrayInputStream bais = new ByteArrayInputStream(in);
		InputStreamReader isr = new InputStreamReader(bais);
		BufferedReader br = new BufferedReader(isr);
		String line;
		String[] p;
		String[] r;
		int lc = 0;
		int cp;
		try {
			while((line = br.readLine())!=null) {
				lc++;
				if(line.length()<5)
					// Ignore really short lines
    				continue;
				// Ignore comment lines starting with '#'
				if(line.charAt(0)=='#')
					continue;
				// Split line into parts
				p = line.split(" ");
				if(p.length<2) {
					System.out.println("FeeGuide:readFeeGuide:malformed line:"+lc+":"+line);
					continue;
				}
				int code = 0;
				double low = 0;
				double high = 0;
				String comment = null;
				// Only IOException is caught below, so a non-numeric code or fee throws
				// NumberFormatException out of this method and stops reading at that line.
				code = Integer.parseInt(p[0]);
				// Split cost into ranges
				r = p[1].split("-");
				if(r.length>0) {
					low = Double.parseDouble(r[0]);
					if(r.length>1)
						high = Double.parseDouble(r[1]);
				}
				// Is there a comment ?
				cp = line.indexOf("#");
				// With no '#' the comment stays null.
				if(cp>0)
					comment = StrTools.lrtrimS(line.substring(cp+1,line.length()));
				// Entries whose code is 0 or negative are parsed but never stored.
				if(code>0) {
					// Valid entry
					if(m_Guide.get(code)!=null) {
						System.out.println("FeeGuide:readFeeGuide:duplicate code at line:"+lc+":"+line);
					}
					FeeGuide fg = new FeeGuide(code,low,high,comment);
					m_Guide.put(new Integer(code), fg);
				}
			}
		} catch (IOException ex) {
		}
	}
	
	public static String editRule(String rule,Window owner) {
		class RuleEdit extends RxDialog {

			/**
			 * Parallel lists in which index i describes subrule i: the type is a combo index, the
			 * range is the sites text and the code is a fee guide code.
			 */
			String m_Rule;
			ArrayList<Integer> m_Types;
			ArrayList<String> m_Ranges;
			ArrayList<Integer> m_Codes;
		 	JPanel m_Panel;
			
			public RuleEdit(String rule) {
				super(owner,"Edit Fee Rule",true,true);
				m_Rule = rule;
				m_Types = new ArrayList<Integer>();
				m_Ranges = new ArrayList<String>();
				m_Codes = new ArrayList<Integer>();
				// Split rule into subrules
				String[] rs = m_Rule.split(";");
				int l = rs.length;
				if(l<1) {
					// No rules
					m_Types.add(new Integer(0)); // 1 surface
					m_Ranges.add(new String("")); // any
					m_Codes.add(new Integer(0));
					m_Rule = makeRule();
				}
				m_Panel = PanelFactory.createEmptyPanel(1);
				m_Panel.setBorder(BorderFactory.createTitledBorder("Rule Set"));
				// Builds one row per subrule; it has to run after m_Panel exists because it clears
				// and fills that panel.
				parseRule();
				// Add the rule addition button
				JButton add = new JButton("Add New Rule");
				add.setAlignmentX(JButton.LEFT_ALIGNMENT);
				add.setAlignmentY(JButton.TOP_ALIGNMENT);
				add.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						// Create new default
						m_Types.add(new Integer(0)); // 1 surface
						m_Ranges.add(new String("")); // any
						m_Codes.add(new Integer(0));
						// The new default entry is rebuilt into m_Rule so that parseRule, which
						// reads only m_Rule, recreates every row including the new one.
						m_Rule = makeRule();
						parseRule();
						pack();
					}});
				add(add);
				// Add actual panel
				add(m_Panel);
				addOkCancelPanel();
				pack();
			}
			
			private String makeRule() {
				String r = "";
				for(int i=0;i<m_Types.size();i++) {
					// For example, types [0,6], ranges ["","11 21"] and codes [105,0] build
					// "0::105;6:11 21:0;", and the trailing ';' is then cut off.
					r += m_Types.get(i)+":"+m_Ranges.get(i)+":"+m_Codes.get(i)+";";
				}
				if(r.length()>0)
					r = r.substring(0,r.length()-1);
				return r;
			}
			
			/**
			 * A subrule that does not split into exactly three colon-separated fields becomes type
			 * 0, empty sites and code 0. An empty rule still yields one such default row.
			 */
			private void parseRule() {
				// Parse the rule back to subcomponents
				m_Panel.removeAll();
				String[] rs = m_Rule.split(";");
				int l = rs.length;
				if(l<1) l=1;
				for(int i=0;i<l;i++) {
					int type = 0;
					String range = "";
					int code = 0;
					if(rs.length>0) {
						// Valid
						String[] v =  rs[i].split(":");
						if(v.length==3) {
							type = Integer.parseInt(v[0]);
							range = v[1];
							code = Integer.parseInt(v[2]);
						}
					}
					// Remove old entries and re-add from syntax
					if(m_Types.size()>i) {
						m_Types.remove(i);
						m_Ranges.remove(i);
						m_Codes.remove(i);
					}
					m_Types.add(i, new Integer(type));
					m_Ranges.add(i, range);
					m_Codes.add(i, new Integer(code));
					// Add the GUI widgets
					JPanel p = PanelFactory.createEmptyPanel(0);
					p.add(new JLabel("Type"));
					final JComboBox c = getTypeCombo(type);
					// Each row's listeners write to the list slot ind. Rows are rebuilt after
					// every add or delete so these indices stay aligned with the lists.
					final int ind = i;
					c.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ae) {
		    				// The combo's selected index is what makeRule writes as the subrule
		    				// type.
		    				m_Types.remove(ind);
							m_Types.add(ind,new Integer(c.getSelectedIndex()));
						}});
					p.add(c);
					p.add(new JLabel("Sites"));
					final JTextField t = new JTextField(30);
					t.setText(range);
					t.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void insertUpdate(DocumentEvent de) { m_Ranges.set(ind,t.getText()); }
						@Override
						public void removeUpdate(DocumentEvent de) { m_Ranges.set(ind,t.getText()); }
						@Override
						public void changedUpdate(DocumentEvent de) { m_Ranges.set(ind,t.getText()); }
					});
					// The site text is stored as it is typed and when Enter is pressed in the field.
					t.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ae) {
		    				m_Ranges.remove(ind);
							m_Ranges.add(ind,t.getText());
						}});
					p.add(t);
					p.add(new JLabel("Code"));
					// The combo preselects the guide entry with the stored code; a code of 0 or an
					// unknown code leaves it without a selection.
					final JComboBox cd = getCodeCombo(-1);
					cd.setSelectedItem(m_Guide.get(code));
					cd.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ae) {
		    				m_Codes.remove(ind);
							// Stores the code of the selected guide entry.
							FeeGuide sg = (FeeGuide)cd.getSelectedItem();
							// An empty selection stores code 0.
							m_Codes.add(ind,new Integer(sg!=null?sg.m_Code:0));
						}});
					p.add(cd);
					JButton b = new JButton("Del");
					b.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ae) {
							// The deletion is posted with invokeLater, so the removeAll and
							// rebuild of the panel holding this button run after the click
							// handling has returned.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									deleteRule(ind);
									pack();
								}});
						}
					});
					p.add(b);
					m_Panel.add(p);
				}
			}
			
			/**
			 * Removing slot ind and rebuilding from the string renumbers the rows that follow, so
			 * their listeners get fresh indices.
			 */
			private void deleteRule(int ind) {
				m_Types.remove(ind);
				m_Ranges.remove(ind);
				m_Codes.remove(ind);
				m_Rule = makeRule();
				parseRule();
			}
			
			private JComboBox getTypeCombo(int sel) {
				// The array order fixes the stored type numbers, from 0 for "1 Surface" through 10
				// for "Max/Mand".
				String[] types = {
					"1 Surface",
					"2 Surfaces",
					"3 Surfaces",
					"4 Surfaces",
					"5 Surfaces",
					"Root Canals",
					"ToothSites",
					"Sextants",
					"Occurences",
					"Once/Session",
					"Max/Mand"
				};
				JComboBox b = new JComboBox(types);
				b.setSelectedIndex(sel);
				return b;
			}
			
			private JComboBox getCodeCombo(int sel) {
		    	Collection<FeeGuide> c = FeeGuide.m_Guide.values();
		    	Vector<FeeGuide> v = new Vector<FeeGuide>(c);
		    	// Sorts by toString, that is by the padded code and then the comment, so codes of
		    	// up to three digits appear in numeric order.
		    	Collections.sort(v,new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						String s1 = o1.toString();
						String s2 = o2.toString();
						return s1.compareTo(s2);
					}}
		    	);
		    	JComboBox b = new JComboBox(v.toArray());
		    	b.setSelectedIndex(sel);
		    	return b;
			}

			@Override
			protected int getHelpCode() {
				return 0;
			}
			
			@Override
			public void onOK() {
				// editRule reads m_Rule right after setVisible(true) returns, so this is where
				// edits in the lists become the result.
				m_Rule = makeRule();
				setVisible(false);
			}
			
		}
		// Do the dialog
		RuleEdit re = new RuleEdit(rule);
		LoginDialog.centerOnComponent(owner,re);
		re.setVisible(true);
		// A return value of 0 counts as acceptance; any other value returns the rule that was
		// passed in.
		if(re.getReturnValue()==0) {
			rule = re.m_Rule;
			re.dispose();
		}
 		// Return changed rules
		return rule;
	}
	
	/**
	 * Parses the rule like parseRule but maps types through RuleType.fromInt, and a malformed
	 * subrule leaves a null type. Only the first subrule's type chooses the mode. Fees are turned
	 * into ints, and the result is empty when nothing is priced.
	 */
	static public String getCostRange(String rule,PlainSelection s) {
		s.asString();
		String c = "";
		ArrayList<RuleType> m_Types;
		ArrayList<String> m_Ranges;
		ArrayList<Integer> m_Codes;
		m_Types = new ArrayList<RuleType>();
		m_Ranges = new ArrayList<String>();
		m_Codes = new ArrayList<Integer>();
		String[] rs = rule.split(";");
		int l = rs.length;
		if(l<1) l=1;
		for(int i=0;i<l;i++) {
			RuleType type = null;
			String range = "";
			int code = 0;
			if(rs.length>0) {
				String[] v =  rs[i].split(":");
				if(v.length==3) {
					type = RuleType.fromInt(Integer.parseInt(v[0]));
					range = v[1];
					code = Integer.parseInt(v[2]);
				}
			}
			if(m_Types.size()>i) {
				m_Types.remove(i);
				m_Ranges.remove(i);
				m_Codes.remove(i);
			}
			m_Types.add(i, type);
			m_Ranges.add(i, range);
			m_Codes.add(i, new Integer(code));
		}
		// Per occurence or per session
		if(m_Types.get(0)==RuleType.OCCURENCES || m_Types.get(0)==RuleType.PERSESSION) {
			FeeGuide fg = m_Guide.get(m_Codes.get(0));
			if(fg!=null) {
				System.out.println("FeeGuide:getCostRange:rule:"+fg.m_Comment);
				if(fg.m_LowFee>0 && fg.m_HighFee>0) {
					c = ((int)fg.m_LowFee)+"-"+((int)fg.m_HighFee);
				} else {
					if(fg.m_LowFee>0)
						c = ""+((int)fg.m_LowFee);
					if(fg.m_HighFee>0)
						c = ""+((int)fg.m_HighFee);
				}				
			}
		}
		// Per tooth site
		if(m_Types.get(0)==RuleType.TOOTHSITES) {
			int sites = 0;
			int low = 0;
			int high = 0;
			// Each entry is mapped to its site text through the primary or permanent DentalRecord
			// table. Every subrule whose trimmed sites text is empty or contains that text, as a
			// plain substring test, adds its fee. For example, two teeth with one empty-sites
			// subrule at 50-70 give "100-140", and each addition is cut to an int by the compound
			// assignment.
			for(SelectionEntry se : s) {
				sites++;
				ToothSiteType tst = se.getToothSite();
				String site = (se.isPrimary()?DentalRecord.m_ToothToFDIPrimary:DentalRecord.m_ToothToFDI).get(tst);
				for(int i=0;i<m_Ranges.size();i++) {
					String range = m_Ranges.get(i).trim();
					if((range.length()==0) || (range.indexOf(site)>=0)) {
						FeeGuide fg = m_Guide.get(m_Codes.get(i));
						if(fg!=null) {
							low += fg.m_LowFee;
							high += fg.m_HighFee;
						}
					}
				}
			}
			if(low>0 && high>0) {
				c = low+"-"+high;
			} else {
				if(low>0)
					c = ""+low;
				if(high>0)
					c = ""+high;
			}
		}
		// Per root canal
		if(m_Types.get(0)==RuleType.ROOTCANALS) {
			int low = 0;
			int high = 0;
			for(SelectionEntry se : s) {   
				// Counts only the four root areas. A tooth with three of them and a fee of 100-150
				// adds 300-450.
				Iterator ai = se.getAreas().iterator();
				int areas = 0;
				while(ai.hasNext()) {
					AreaType at = (AreaType) ai.next();
					if(at==AreaType.ROOT_BUCCAL || 
					   at==AreaType.ROOT_DISTAL ||
					   at==AreaType.ROOT_LINGUAL ||
					   at==AreaType.ROOT_MESIAL)
						areas++;
				}
				if(areas>0) {
					ToothSiteType tst = se.getToothSite();
					String site = (se.isPrimary()?DentalRecord.m_ToothToFDIPrimary:DentalRecord.m_ToothToFDI).get(tst);
					for(int i=0;i<m_Ranges.size();i++) {
  					    String range = m_Ranges.get(i).trim();
						if((range.length()==0) || (range.indexOf(site)>=0)) {
							FeeGuide fg = m_Guide.get(m_Codes.get(i));
							if(fg!=null) {
								low += areas*fg.m_LowFee;
								high += areas*fg.m_HighFee;
							}
						}
					}
				}
			}
			if(low>0 && high>0) {
				c = low+"-"+high;
			} else {
				if(low>0)
					c = ""+low;
				if(high>0)
					c = ""+high;
			}
		}

		// Per surface
		if(m_Types.get(0)==RuleType.SURFACES_1 ||
		   m_Types.get(0)==RuleType.SURFACES_2 ||
		   m_Types.get(0)==RuleType.SURFACES_3 ||
		   m_Types.get(0)==RuleType.SURFACES_4 ||
		   m_Types.get(0)==RuleType.SURFACES_5
		  ) {
			int low = 0;
			int high = 0;
			for(SelectionEntry se : s) {    
				Iterator ai = se.getAreas().iterator();
				int areas = 0;
				while(ai.hasNext()) {
					AreaType at = (AreaType) ai.next();
					if(at==AreaType.CROWN_BUCCAL || 
					   at==AreaType.CROWN_DISTAL ||
					   at==AreaType.CROWN_LINGUAL ||
					   at==AreaType.CROWN_MESIAL ||
					   at==AreaType.CROWN_OCCLUSAL ||
					   at==AreaType.ROOT_SURFACE_BUCCAL ||
					   at==AreaType.ROOT_SURFACE_DISTAL ||
					   at==AreaType.ROOT_SURFACE_LINGUAL ||
					   at==AreaType.ROOT_SURFACE_MESIAL)
						areas++;
				}
				if(areas>0) {
					ToothSiteType tst = se.getToothSite();
					String site = (se.isPrimary()?DentalRecord.m_ToothToFDIPrimary:DentalRecord.m_ToothToFDI).get(tst);
					for(int i=0;i<m_Ranges.size();i++) {
						// Unlike the other modes, each subrule's own type must match the surface
						// count, with five or more counting as five, and its sites text must
						// contain the site. That text is not trimmed, and an empty one does not
						// match here. For example, occlusal plus mesial crown areas count as 2 and
						// match only SURFACES_2 subrules.
						if(
							((areas==1 && m_Types.get(i)==RuleType.SURFACES_1 ||
							  areas==2 && m_Types.get(i)==RuleType.SURFACES_2 ||
							  areas==3 && m_Types.get(i)==RuleType.SURFACES_3 ||
							  areas==4 && m_Types.get(i)==RuleType.SURFACES_4 ||
							  areas>=5 && m_Types.get(i)==RuleType.SURFACES_5) &&
							  m_Ranges.get(i).indexOf(site)>=0)
							) 
						{
							FeeGuide fg = m_Guide.get(m_Codes.get(i));
							if(fg!=null) {
								low += fg.m_LowFee;
								high += fg.m_HighFee;
							}
						}
					}
				}
			}
			if(low>0 && high>0) {
				c = low+"-"+high;
			} else {
				if(low>0)
					c = ""+low;
				if(high>0)
					c = ""+high;
			}
		}

		// Per sextant
		if(m_Types.get(0)==RuleType.SEXTANTS) {
			// Each sextant counts once however many of its teeth are selected. Teeth 16 and 11
			// mark sextants 0 and 1, so a 40-60 fee gives "80-120", multiplied before being cut to
			// an int.
			boolean[] sextants = new boolean[6];
			for(SelectionEntry se : s) {
				ToothSiteType tst = se.getToothSite();
				if(tst==ToothSiteType.TOOTH_18 ||
				   tst==ToothSiteType.TOOTH_17 ||
				   tst==ToothSiteType.TOOTH_16 ||
				   tst==ToothSiteType.TOOTH_15 ||
				   tst==ToothSiteType.TOOTH_14) {
				   sextants[0] = true;
				}
				if(tst==ToothSiteType.TOOTH_13 ||
				   tst==ToothSiteType.TOOTH_12 ||
				   tst==ToothSiteType.TOOTH_11 ||
				   tst==ToothSiteType.TOOTH_21 ||
				   tst==ToothSiteType.TOOTH_22 ||
				   tst==ToothSiteType.TOOTH_23) {
				   sextants[1] = true;
				}
				if(tst==ToothSiteType.TOOTH_24 ||
				   tst==ToothSiteType.TOOTH_25 ||
				   tst==ToothSiteType.TOOTH_26 ||
				   tst==ToothSiteType.TOOTH_27 ||
				   tst==ToothSiteType.TOOTH_28) {
				   sextants[2] = true;
				}
				if(tst==ToothSiteType.TOOTH_38 ||
				   tst==ToothSiteType.TOOTH_37 ||
				   tst==ToothSiteType.TOOTH_36 ||
				   tst==ToothSiteType.TOOTH_35 ||
				   tst==ToothSiteType.TOOTH_34) {
				   sextants[3] = true;
				}
				if(tst==ToothSiteType.TOOTH_33 ||
				   tst==ToothSiteType.TOOTH_32 ||
				   tst==ToothSiteType.TOOTH_31 ||
				   tst==ToothSiteType.TOOTH_41 ||
				   tst==ToothSiteType.TOOTH_42 ||
				   tst==ToothSiteType.TOOTH_43) {
				   sextants[4] = true;
				}
				if(tst==ToothSiteType.TOOTH_44 ||
				   tst==ToothSiteType.TOOTH_45 ||
				   tst==ToothSiteType.TOOTH_46 ||
				   tst==ToothSiteType.TOOTH_47 ||
				   tst==ToothSiteType.TOOTH_48) {
				   sextants[5] = true;
				}
			}
			int sites = 0;
			for(boolean bs : sextants) {
				if(bs) sites++;
			}
			if(sites>0) {
				FeeGuide fg = m_Guide.get(m_Codes.get(0));
				if(fg!=null) {
					if(fg.m_LowFee>0 && fg.m_HighFee>0) {
						c = (int)(fg.m_LowFee*sites)+"-"+(int)(fg.m_HighFee*sites);
					} else {
						if(fg.m_LowFee>0)
							c = ""+(int)(fg.m_LowFee*sites);
						if(fg.m_HighFee>0)
							c = ""+(int)(fg.m_HighFee*sites);
					}
				}
			}
		}

		// Per MaxMand
		if(m_Types.get(0)==RuleType.MAXMAND) {
			int sites = 0;
			// A selection matching both arches is priced twice and a single arch once; any other
			// selection leaves the result empty.
			if(s.equalsMaxMand(false)) {
				sites = 2;
			} else if(s.equalsMaxMand(true)) {
				sites = 2;
			} else if(s.equalsMax()) { // Max
				sites = 1;
			} else if(s.equalsMand()) { // Mand
				sites = 1;
			}
			if(sites>0) {
				FeeGuide fg = m_Guide.get(m_Codes.get(0));
				if(fg!=null) {
					if(fg.m_LowFee>0 && fg.m_HighFee>0) {
						c = (int)(fg.m_LowFee*sites)+"-"+(int)(fg.m_HighFee*sites);
					} else {
						if(fg.m_LowFee>0)
							c = ""+(int)(fg.m_LowFee*sites);
						if(fg.m_HighFee>0)
							c = ""+(int)(fg.m_HighFee*sites);
					}
				}
			}
		}

		// Convert the cost range
		l = c.length();
		if(l>0) {
			StringBuilder sb = new StringBuilder();
			for(int i=0;i<l;i++) {
				if(c.charAt(i)!='.')
					sb.append(c.charAt(i));
				else
					sb.append(',');
			}
			c = sb.toString();
		}

		return c;
	}
}
