package arac.zivir;

/** A pair of values, ordered by its first element. */
public class Tuple<F extends Comparable<F>, S> implements Comparable<Tuple<F, S>> {
	public F first;
	public S second;

	public Tuple(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public int compareTo(Tuple<F, S> o) {
		return first.compareTo(o.first);
	}
}
