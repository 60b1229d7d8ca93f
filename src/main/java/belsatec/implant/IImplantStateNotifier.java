package belsatec.implant;

import sellemex.types.CImplant;

/**
 * The source of a ModelChangeEvent that holds the implant being edited.
 */
public interface IImplantStateNotifier
{
	public CImplant getCurrentImplant();
}
