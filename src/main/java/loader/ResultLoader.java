/*
 * AsyncTaskLoader base class that caches its latest result and redelivers it when loading
 * restarts. Each result it discards goes to releaseResult so the subclass can free it. Subclasses
 * load data and implement three hooks: onLoadStart runs on each start, and onResetState runs after
 * a reset.
 */
package loader;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.loader.content.AsyncTaskLoader;

public abstract class ResultLoader<T> extends AsyncTaskLoader<T>
{
	private T result;



	public ResultLoader(Context context)
	{
		super(context);
	}

	@Override
	@CallSuper
	public void deliverResult(T data)
	{
		// A result that arrives after a reset is released at once and never cached.
		if (isReset())
		{
			releaseResult(data);
			return;
		}

		T oldResult = result;
		result = data;

		if (isStarted())
		{
			super.deliverResult(data);
		}

		// The old result is released only after the new one is delivered, and never when the same
		// object arrives again.
		if (oldResult != null && oldResult != data)
		{
			releaseResult(oldResult);
		}
	}

	@Override
	@CallSuper
	public void onCanceled(T data)
	{
		super.onCanceled(data);
		releaseResult(data);
	}

	@Override
	@CallSuper
	protected void onReset()
	{
		onStopLoading();

		if (result != null)
		{
			releaseResult(result);
			result = null;
		}

		onResetState();
	}

	@Override
	@CallSuper
	protected void onStartLoading()
	{
		if (result != null)
		{
			deliverResult(result);
		}
		onLoadStart();

		// A cached result is shown at once, but a reload still runs if the content changed or
		// nothing is cached.
		if (takeContentChanged() || result == null)
		{
			forceLoad();
		}
	}

	@Override
	@CallSuper
	protected void onStopLoading()
	{
		cancelLoad();
	}



	protected abstract void onLoadStart();

	protected abstract void releaseResult(T data);

	protected abstract void onResetState();
}
