/*
 * Wraps an exponentially screened Coulomb term c(r) and turns it into a one-sided quadratic well.
 * The value is -A·(c+B)² wherever c+B is negative and zero elsewhere. The cutoff comes from the
 * wrapped term, and each radial derivative is built by the chain rule from the wrapped term's own
 * value and derivatives at the same site and radius.
 */
package quadenor.potential.functions.radial.terms;

import quadenor.structure.Structure;

public
class LocalCoulombTerm
	implements
		IRadialTerm
{
	
private
	ExpScreenedCoulombTerm	m_CoulombTerm;
	
/**
 * A scales the well depth and B shifts the Coulomb value, so the term is nonzero only where c(r) <
 * -B.
 */
private
	double					m_A,
							m_B;

public
	LocalCoulombTerm(
		ExpScreenedCoulombTerm	coulombTerm,
		double					coefficientA,
		double					coefficientB
		)
	{
		m_CoulombTerm = coulombTerm;
		m_A = coefficientA;
		m_B = coefficientB;
	}
	
	@Override
public
	double
	getCutoff()
	{
		return m_CoulombTerm.getCutoff();
	}
	
	@Override
public
	double
	getValue(
		Structure.Site	site,
		double	radius
		)
	{
		// The site form only forwards the site's index, so both overloads give the same result.
		return getValue( site.getIndex(), radius );
	}
	
public
	double
	getValue(
		int		siteIndex,
		double	radius
		)
	{
		double	cValue	= m_CoulombTerm.getValue( siteIndex, radius )
			,	sum		= cValue + m_B;
		
		
		// The term is clamped to zero once the shifted Coulomb value is non-negative; for A=2 and
		// B=-1, c=0.5 gives sum -0.5 and result -0.5, while c=1.5 gives 0.
		if ( sum >= 0.0 )
			{
				return 0.0;
			}
		
		double	value	= - m_A * sum * sum;

		
		return value;
	}
	
	@Override
public
	double
	getRadialDerivative(
		Structure.Site	site,
		double			value,
		double			radius
		)
	{
		// The passed value is not used; c and c' are recomputed here from the wrapped term.
		double	cValue			= m_CoulombTerm.getValue( site, radius )
			,	cDerivative		= m_CoulombTerm.getRadialDerivative( site, cValue, radius )
			
			
			,	increment		= 0.001
			,	distPlus		= radius + increment
			,	distMinus		= radius - increment
			
			, manddr			= ( getValue( site, distPlus ) - getValue( site, distMinus ) ) / ( 2 * increment )
			
			,	sum				= m_B + cValue
			;
		
		
		// The same test as in getValue makes the derivative zero exactly where the value is
		// clamped to zero.
		if ( sum >= 0.0 )
			{
				return 0.0;
			}
		
		// By the chain rule on -A·s² with s=c+B, the result is d/dr = -2A·s·c'.
		double	ddr	= - 2 * m_A * sum * cDerivative;
			
		
		return ddr;
	}
	
	@Override
public
	double
	getRadialSecondDerivative(
		Structure.Site	site,
		double			value,
		double			ddr,
		double			radius
		)
	{
		double	cValue			= m_CoulombTerm.getValue( site, radius )
			,	cDerivative		= m_CoulombTerm.getRadialDerivative( site, cValue, radius )
			,	cSecondDerivative
								= m_CoulombTerm.getRadialSecondDerivative( site, cValue, cDerivative, radius )
			
			
			,	increment		= 0.001
			,	distPlus		= radius + increment
			,	distMinus		= radius - increment
			
			, mand2dr2			= ( - 2 * getValue( site, radius ) + getValue( site, distPlus ) + getValue( site, distMinus ) ) / ( increment * increment )
			
			,	sum				= m_B + cValue
			;
		
		
		if ( sum >= 0.0 )
			{
				return 0.0;
			}
		
		// Differentiating -2A·s·c' again gives -2A(c'² + s·c''), since ds/dr = c'.
		double	d2dr2	= - 2 * m_A * ( cDerivative * cDerivative + sum * cSecondDerivative );
			
		
		return d2dr2;
	}
	
	@Override
public
	double
	getRadialThirdDerivative(
		Structure.Site	site,
		double			value,
		double			ddr,
		double			d2dr2,
		double			radius
		)
	{
		double	cValue			= m_CoulombTerm.getValue( site, radius )
			,	cDerivative		= m_CoulombTerm.getRadialDerivative( site, cValue, radius )
			,	cSecondDerivative
								= m_CoulombTerm.getRadialSecondDerivative( site, cValue, cDerivative, radius )
			,	cThirdDerivative
								= m_CoulombTerm.getRadialThirdDerivative( site, cValue, cDerivative, cSecondDerivative, radius )
			
			
			,	increment		= 0.001
			,	distPlus		= radius + increment
			,	distMinus		= radius - increment
			
			, slope2			= getValue( site, distPlus )
			, slope3			= getValue( site, distMinus )
			
			, mand3dr3			= ( - 2 * getRadialDerivative( site, value, radius ) + getRadialDerivative( site, slope2, distPlus ) + getRadialDerivative( site, slope3, distMinus ) ) / ( increment * increment )
			
			,	sum				= m_B + cValue
			;
		
		
		if ( sum >= 0.0 )
			{
				return 0.0;
			}
			
			
			
			
		// Differentiating c'² gives 2c'c'', and s·c'' gives c'c'' + s·c'''; together that is
		// 3c'c'' + s·c''' inside the bracket.
		double	d3dr3	= - 2 * m_A * ( 3 * cDerivative * cSecondDerivative + sum * cThirdDerivative );
		
		
		return d3dr3;
	}
	
}
