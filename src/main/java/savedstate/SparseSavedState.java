/*
 * View saved state that carries one SparseArray alongside the superclass state through a Parcel.
 * writeToParcel writes the superclass part first and then the array. The private Parcel
 * constructor reads them back in that same order, and the two must keep matching.
 */
package savedstate;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

public class SparseSavedState extends View.BaseSavedState
{

	public SparseArray sparseArray;

	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);

		out.writeSparseArray(sparseArray);
	}

	public SparseSavedState(Parcelable superState)
	{
		super(superState);
	}

	private SparseSavedState(Parcel in, ClassLoader loader)
	{
		super(in);

		// The given loader resolves the classes of the array's elements.
		sparseArray = in.readSparseArray(loader);
	}

	public static final ClassLoaderCreator<SparseSavedState> CREATOR = new ClassLoaderCreator<SparseSavedState>() {
		@Override
		public SparseSavedState createFromParcel(Parcel in, ClassLoader loader)
		{
			return new SparseSavedState(in, loader);
		}

		@Override
		public SparseSavedState createFromParcel(Parcel source)
		{
			// Delegates with a null class loader; only the two-argument overload receives a loader
			// from the caller.
			return createFromParcel(source, null);
		}

		@Override
		public SparseSavedState[] newArray(int size)
		{
			return new SparseSavedState[size];
		}
	};
}
