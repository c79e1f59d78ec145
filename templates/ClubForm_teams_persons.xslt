<?xml version="1.0" encoding="UTF-8"?>
<?name Lag med antal personer?>
<?description Lagen med antal personer, spelare och ledare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Personer per lag</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team"/>
			<xsl:with-param name="cols" select="'^Club/name name categoryName persons players leaders'"/>
			<xsl:with-param name="widths" select="'3 3 3 1 1 1'"/>
			<xsl:with-param name="heads">Klubb|Lag|Klass|Personer|Spelare|Ledare</xsl:with-param>
		</xsl:call-template>
		<fo:block font-weight="bold">Totalt antal personer: <xsl:value-of select="sum($clubs/Teams/Team/@persons)"/></fo:block>
	</xsl:template>

	<xsl:template match="Team" mode="cell">
		<xsl:param name="col"/>
		<xsl:choose>
			<xsl:when test="$col = 'players'"><xsl:value-of select="count(Players/Player)"/></xsl:when>
			<xsl:when test="$col = 'leaders'"><xsl:value-of select="count(Admins/Admin)"/></xsl:when>
			<xsl:otherwise>
				<xsl:call-template name="value">
					<xsl:with-param name="col" select="$col"/>
				</xsl:call-template>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
