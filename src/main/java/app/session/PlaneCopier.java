/*
 * Copies each of three int planes from the first Planes to the second, limiting each copy to the
 * smaller of the two planes' scaled width times height.
 */
package app.session;

public final class PlaneCopier implements app.session.PairCallback {

    @Override // app.session.PairCallback
    public final void handlePair(Planes planes, Planes planes2) {
        for (int i = 0; i < 3; i++) {
            int[] iArr = planes.planes[i];
            int[] iArr2 = planes2.planes[i];
            System.arraycopy(iArr, 0, iArr2, 0, Math.min(planes.scaledWidth(i) * planes.scaledHeight(i), planes2.scaledWidth(i) * planes2.scaledHeight(i)));
        }
    }
}
