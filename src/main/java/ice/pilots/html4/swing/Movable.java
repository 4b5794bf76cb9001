package ice.pilots.html4.swing;

/**
 * A form control that follows its box.
 */
interface Movable {
	void syncLocation(int scrollx, int scrolly);

	void applyVisibility();
}
